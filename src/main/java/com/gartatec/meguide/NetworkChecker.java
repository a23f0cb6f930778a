/*
 * Scans the device's network interfaces and reports online as soon as one is up and is not
 * loopback; it sends no traffic, so an interface that is up counts even without a working route.
 */
package com.gartatec.meguide;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from, without contacting any address.
 */
final class NetworkChecker
	{
	/**
	 * True when a network interface that is not the loopback one is up.
	 */
	static boolean isOnline()
		{
		try
			{
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration, when no interfaces are found, counts as offline. A
			// SocketException thrown by the lookup or by isUp also ends in false.
			while ( interfaces != null && interfaces.hasMoreElements() )
				{
				final NetworkInterface networkInterface = interfaces.nextElement();
				if ( networkInterface.isUp() && !networkInterface.isLoopback() )
					return true;
				}
			}
		catch ( SocketException e )
			{
			}
		return false;
		}
	}
