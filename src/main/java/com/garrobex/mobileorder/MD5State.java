/*
 * Holds the running state of an MD5 computation: a 64-byte buffer, four 32-bit state words and a
 * count. The copy constructor copies all of them into new arrays.
 */
package com.garrobex.mobileorder;

public class MD5State
{
	byte[] buffer;
  	int[] state;
  	long count;

	public MD5State(int[] InitState)
  	{
  		buffer = new byte[64];
  		state = new int[4];
  		
  		count = 0;
  		state[0] = InitState[0];
  		state[1] = InitState[1];
  		state[2] = InitState[2];
  		state[3] = InitState[3];
  	}
  	public MD5State (MD5State from)
  	{
  		this (from.state);
  		for (int i = 0; i < buffer.length; i++)
  			buffer[i] = from.buffer[i];
  		for (int i = 0; i < state.length; i++)
  			state[i] = from.state[i];
  		count = from.count;
  	}
}
