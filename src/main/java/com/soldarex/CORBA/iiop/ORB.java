package com.soldarex.CORBA.iiop;

/** The ORB class that a remote client names in org.omg.CORBA.ORBClass. */
public class ORB extends com.sun.corba.ee.impl.orb.ORBImpl
{
}
