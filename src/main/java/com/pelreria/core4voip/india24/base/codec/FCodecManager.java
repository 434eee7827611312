/*
 * Builds a codec by reflection from its name, so "g729" becomes the class FG729Codec in this
 * package, created through its public no-argument constructor.
 */
package com.pelreria.core4voip.india24.base.codec;

import java.lang.reflect.Constructor;

import com.pelreria.core4voip.india24.base.exception.CodecNotFoundException;

public class FCodecManager
{

	public static final FAudioCodec getCodec(String codecName)
		throws 
			CodecNotFoundException
	{
		String strPkg = "com.pelreria.core4voip.india24.base.codec.";
		String fullClassName = "F"+codecName.toUpperCase()+"Codec";
		FAudioCodec newCodec = null;
		try{
			Class cls = Class.forName(strPkg+fullClassName);
			Constructor c = cls.getConstructor();
			newCodec = (FAudioCodec) c.newInstance();
		}catch(Throwable th){
			throw new CodecNotFoundException(th);
		}
		
		return(newCodec);		
	}	
}
