/*
 * Builds MACAddress values for the different data-link types by handing each request to one of
 * three implementation classes. Arcnet, MSTP and Rnet requests all go to MACAddressSimpleImpl, so
 * those three kinds are built the same way from a number or a string, and the method chosen does
 * not change the result type. Ethernet addresses come from six octets or a string via
 * MACAddressEthernetImpl. IPv4 addresses come from four octets, optionally with a port, or from a
 * string via MACAddressIPv4Impl. The factory keeps no state and checks nothing itself; whatever
 * validation or IllegalArgumentException occurs comes from the delegate's createFrom.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressEthernetImpl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressIPv4Impl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressSimpleImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Creates various types of MACAddresses.
 */
public class MACAddressFactoryImpl extends MACAddressFactory
{

    @NotNull
    public MACAddress createArcnetAddressImpl( int number )
    {
        return MACAddressSimpleImpl.createFrom( number );
    }

    @NotNull
    public MACAddress createArcnetAddressImpl( String addrString )
    {
        return MACAddressSimpleImpl.createFrom(addrString);
    }

    @NotNull
    public MACAddress createEthernetAddressImpl(byte octet1, byte octet2, byte octet3, byte octet4, byte octet5, byte octet6)
    {
        return MACAddressEthernetImpl.createFrom(octet1, octet2, octet3, octet4, octet5, octet6);
    }

    @NotNull
    public MACAddress createEthernetAddressImpl( @NotNull String ethString ) throws IllegalArgumentException
    {
        return MACAddressEthernetImpl.createFrom( ethString );
    }

    @NotNull
    public MACAddress createIPv4AddressImpl( byte octet1, byte octet2, byte octet3, byte octet4, int port )
    {
        return MACAddressIPv4Impl.createFrom( octet1, octet2, octet3, octet4, port);
    }

    /**
     * Without a port argument, the port is decided inside MACAddressIPv4Impl, not here.
     */
    @NotNull
    public MACAddress createIPv4AddressImpl( byte octet1, byte octet2, byte octet3, byte octet4 )
    {
        return MACAddressIPv4Impl.createFrom( octet1, octet2, octet3, octet4);
    }
    
    @NotNull
    public MACAddress createIPv4AddressImpl( @NotNull String ipString )
    {
        return MACAddressIPv4Impl.createFrom( ipString );
    }

    @NotNull
    public MACAddress createMSTPAddressImpl( int number )  throws IllegalArgumentException
    {
        return MACAddressSimpleImpl.createFrom( number );
    }


    @NotNull
    public MACAddress createMSTPAddressImpl( String addrString ) throws IllegalArgumentException
    {
        return MACAddressSimpleImpl.createFrom( addrString );
    }

    @NotNull
    public MACAddress createRnetAddressImpl( int number ) throws IllegalArgumentException
    {
        return MACAddressSimpleImpl.createFrom( number );
    }


    @NotNull
    public MACAddress createRnetAddressImpl( String addrString ) throws IllegalArgumentException
    {
        return MACAddressSimpleImpl.createFrom( addrString );
    }
}
