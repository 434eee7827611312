/*
 * Decrypts AES-ECB data under a fixed key and strips the trailing pad bytes, reversing
 * FAESEncryptor with its default pad byte of 0. transform first cuts the input to whole cipher
 * blocks with adjustLength, then decrypts it with the single Cipher built in the constructor, then
 * removes trailing pad bytes with getRawData. Every call reuses that one Cipher object, and Cipher
 * instances are not thread-safe.
 */
package com.pelreria.core4voip.india24.base.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FAESDecryptor
{
	SecretKeySpec skeySpec	= null;
	Cipher cipher			= null;
	
	private int blockSize = -1;
	private int padValue  = -1;
	
	public FAESDecryptor(byte[] key) 
		throws
			NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException
	{		
		this.skeySpec = new SecretKeySpec(key, "AES");		

		// With NoPadding the cipher accepts only whole blocks, so transform must trim the input
		// first.
		this.cipher   = Cipher.getInstance("AES/ECB/NoPadding");

		this.cipher.init(Cipher.DECRYPT_MODE, this.skeySpec);

		this.blockSize = this.cipher.getBlockSize();
		this.padValue  = 0;
	}

	public int getBlockSize()
	{
		return(this.blockSize);
	}
	
	public byte[] getRawData(byte[] dataToBeDecoded)
	{
		return(getRawData(dataToBeDecoded, (byte)this.padValue));
	}
	
	/**
	 * Walks back from the end while each byte equals padVal, then copies the prefix before them.
	 * For example, with padVal 0, {5,7,0,0} gives {5,7}. An empty array, or one made only of pad
	 * bytes, gives an empty array. Real data that ends in the pad byte loses those bytes as well.
	 */
	public byte[] getRawData(byte[] dataToBeDecoded, byte padVal)
	{
		byte[] decodedVal = null;
		
		try{
		int i = dataToBeDecoded.length - 1;

		while (i >= 0 && dataToBeDecoded[i] == padVal) { 
			--i;
		}

		decodedVal = new byte[i+1];
		
		System.arraycopy(dataToBeDecoded, 0, decodedVal, 0, decodedVal.length);
		
		return( decodedVal );
		}finally{
			decodedVal = null;			
		}		
	}	
	
	/**
	 * Drops the bytes past the last full block. With AES's 16-byte block, 35 bytes become 32 and
	 * 10 bytes become an empty array.
	 */
	private byte[] adjustLength(byte[] encryptedData)
	{
		int dataReminder = encryptedData.length % this.getBlockSize();
		byte[] adjustedLengthData = null;

		try{
			adjustedLengthData = new byte[encryptedData.length-dataReminder];
			System.arraycopy(encryptedData, 0, adjustedLengthData, 0, adjustedLengthData.length);
		return(adjustedLengthData);
		}finally{			
			adjustedLengthData = null;
		}		 
	}
	
	public byte[] transform(byte[] encryptedData)
		throws
			IllegalBlockSizeException,
			BadPaddingException
	{
		return(transform(encryptedData, (byte)this.padValue));
	}
	
	/**
	 * Input shorter than one block is cut to nothing before decryption.
	 */
	public byte[] transform(byte[] encryptedData, byte padVal)
		throws
			IllegalBlockSizeException,
			BadPaddingException
	{
		byte[] adjustedLengthData = null;
		byte[] encResult          = null;
		
		try{
			adjustedLengthData = adjustLength(encryptedData);
				
			encResult = this.cipher.doFinal(adjustedLengthData);
			
			encResult = this.getRawData(encResult, padVal);
		
		return(encResult);
		}finally{
			adjustedLengthData = null;
			encResult		   = null;
		}
	}
	
	
}
