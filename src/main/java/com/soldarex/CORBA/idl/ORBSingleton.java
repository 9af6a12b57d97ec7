package com.soldarex.CORBA.idl;

/** The singleton ORB class that a remote client names in org.omg.CORBA.ORBSingletonClass. */
public class ORBSingleton extends com.sun.corba.ee.impl.orb.ORBSingleton
{
}
