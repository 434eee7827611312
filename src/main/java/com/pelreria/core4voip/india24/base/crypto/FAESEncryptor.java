/*
 * Encrypts byte arrays with AES in ECB mode under a fixed key. The cipher is created without
 * padding, so the code pads the data itself. transform pads the input to whole blocks with a pad
 * byte, 0 by default, through getPaddedData, and then runs the single Cipher set up in the
 * constructor. FAESDecryptor undoes this by trimming to whole blocks and stripping trailing pad
 * bytes.
 */
package com.pelreria.core4voip.india24.base.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FAESEncryptor
{
	SecretKeySpec 	skeySpec= null;
	Cipher 			cipher 	= null;	
	
	private int blockSize = -1;
	private int padValue  = -1;
	
	public FAESEncryptor(byte[] key) 
		throws
			NoSuchAlgorithmException,
			NoSuchPaddingException,
			InvalidKeyException
	{
		this.skeySpec = new SecretKeySpec(key, "AES");
		
		// With NoPadding, doFinal rejects any input that is not a whole number of blocks, which is
		// why getPaddedData runs first.
		this.cipher = Cipher.getInstance("AES/ECB/NoPadding");

		this.cipher.init(Cipher.ENCRYPT_MODE, this.skeySpec);

		this.blockSize = this.cipher.getBlockSize();
		this.padValue  = 0;
	}

	public int getBlockSize()
	{
		return(this.blockSize);
	}
	
	public byte[] getPaddedData(byte[] encryptedData)
	{
		return(getPaddedData(encryptedData, (byte)this.padValue));
	}
	
	/**
	 * Appends blockSize minus remainder copies of padVal, but only when the length is not already
	 * a whole number of blocks. With 16-byte AES blocks, 20 bytes get 12 pad bytes and become 32,
	 * 32 bytes get none, and empty input stays empty.
	 */
	public byte[] getPaddedData(byte[] encryptedData, byte padVal)
	{
		byte[] padded            = new byte[0];
		int remainder            = encryptedData.length % this.getBlockSize();
		byte[] concatedEncrypted = null;
		
		try{
		if ( remainder > 0 )
		{
			padded = new byte[this.getBlockSize()-remainder];
			for(int i=0 ; i<padded.length ; i++){
				padded[i] = padVal;
			}
		}
		
		concatedEncrypted = new byte[encryptedData.length + padded.length];
		
		System.arraycopy(encryptedData, 0, concatedEncrypted, 0, encryptedData.length);
		System.arraycopy(padded, 0, concatedEncrypted, encryptedData.length, padded.length);
		
		padded = null;
			
		return(concatedEncrypted);
		}finally{
			padded            = null;							
			concatedEncrypted = null;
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
	 * The output length is the input length rounded up to the block size. For example, 17 bytes
	 * encrypt to 32 bytes.
	 */
	public byte[] transform(byte[] encryptedData, byte padVal)
		throws
			IllegalBlockSizeException,
			BadPaddingException
	{
		byte[] adjustedLengthData = null;
		byte[] encResult          = null;
		
		try{
		adjustedLengthData = getPaddedData(encryptedData, padVal);
			
		// enc date modified here
		encResult = this.cipher.doFinal(adjustedLengthData, 0, adjustedLengthData.length );
		
		return(encResult);
		}finally{
			adjustedLengthData = null;
			encResult          = null;
		}
	}
	
}
