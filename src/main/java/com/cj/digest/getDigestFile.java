/*
 * Hashes the contents of a file with a MessageDigest and either writes the result into the page or
 * stores it as a page attribute. The file path comes from the data attribute or, failing that,
 * from the trimmed tag body, which doAfterBody saves in sBody before doEndTag runs. doEndTag
 * chooses the algorithm, streams the file through getDigestFile and, when encode is true, turns
 * the hash into Base64 with the class's own encoder. sBody is cleared after each tag, while
 * release resets every attribute.
 */
package com.cj.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class getDigestFile extends BodyTagSupport 
{
 private String id = null;
 private String algorithm = null;
 private String data = null;
 private boolean encode = true;
 /**
  * Raw hash from the latest doEndTag, used directly when encode is false.
  */
 private byte digestBytes[];
 private String sBody;  
 private String digest = null;

 private static final char fillchar = '=';
 /**
  * Base64 alphabet; encode indexes it with 6-bit values from 0 to 63.
  */
 private static final String cvt = 
 "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
 +"abcdefghijklmnopqrstuvwxyz"
 +"0123456789"
 +"+/" ;


 public void setEncode( boolean encodeData ) {
  this.encode = encodeData;
 }

 public boolean getEncode() {
  return this.encode;
 }

 public void setId( String id ) {
  this.id = id;
 }

 public String getId() {
  return id;
 }

 public void setData( String data ) {
  this.data = data;
 }

 public String getData() {
  return this.data;
 }

 public void setAlgorithm( String algorithm ) {
  this.algorithm = algorithm;
 }

 public String getAlgorithm() {
  return this.algorithm;
 }

 /**
  * The trimmed body is kept as a file path, not as data to hash. Clearing the buffer keeps the
  * path out of the page, and SKIP_BODY evaluates the body only once.
  */
 public int doAfterBody() throws JspException {
  BodyContent bodyContent = getBodyContent();
   if( bodyContent == null ) {
    this.sBody = "";
   }
   else {
    this.sBody = bodyContent.getString().trim();
   }

   if( bodyContent != null )
    bodyContent.clearBody();

   return SKIP_BODY; // stop multiple evaluation
 }  
  
 public int doEndTag() throws JspException {
  MessageDigest md;

  if( this.sBody == null ) this.sBody = "";

  // Giving both a non-empty body and data is rejected. Giving neither passes an empty path on to
  // lookupFile.
  if( this.sBody.length() != 0 && this.data != null )
   throw new JspException("You must set body or data parameter");
    
  try {
   // Upper-casing lets lowercase names such as "sha-1" match. A null algorithm throws inside the
   // try, so it also surfaces as a JspException.
   md = MessageDigest.getInstance( this.algorithm.toUpperCase() );
  } 
  catch( Exception e ) {
   throw new JspException(e.toString() );
  }

  // compute the digest
  if( this.data != null ) {
   this.digestBytes = getDigestFile( md, this.data );
  }
  else {
   this.digestBytes = getDigestFile( md, this.sBody );
  }

  // apply encoding depending on the results 
  if(encode)
   this.digest = encode(this.digestBytes, this.digestBytes.length);

  // set the id attribute and does not output any thing
  if( this.id != null ) {
   // With an id nothing is written. The attribute holds a String when encoded and a byte[]
   // otherwise, matching the types strVariable declares.
   if(encode)
    pageContext.setAttribute(this.id, this.digest, PageContext.PAGE_SCOPE);
   else {
    pageContext.setAttribute(this.id,this.digestBytes, PageContext.PAGE_SCOPE);
   }
  }
  else { 
    // output the encoded digest
   try {
    if(encode)
     pageContext.getOut().write( this.digest );
    else {
     // Raw hash bytes are decoded with the platform default charset.
     pageContext.getOut().write( new String(this.digestBytes) );
    }
   }
   catch (IOException ioe) {
    throw new JspException("IO Error: " + ioe.getMessage());
   }
  }
  // Clears the body only: a reused handler keeps its attributes, as the container need not set them again.
  this.sBody = null;
  return (EVAL_PAGE);
 }

 private byte[] getDigestFile
    (MessageDigest md, String datafile) throws JspException {
  FileInputStream in = null;
  byte       cdata[]=new byte[1024];
  int        c = 0;
                                                                                                    
  try {
   in = new FileInputStream(lookupFile(datafile));
   // Only the c bytes actually read are hashed, because the last chunk may fill less than 1024.
   while((c=in.read(cdata)) != -1 ) {
    md.update( cdata, 0, c );
   }
  } 
  catch( Exception e ) {
   // Any failure, including a missing file, becomes a JspException naming the path, and the
   // cause's message is dropped.
   throw new JspException("cannot read file " + datafile );
  }
  finally {
   if( in != null ) {
    try {
     in.close();
    }
    catch( IOException ioe ) {
    }
   }
  }
  // digest() also resets md.
  return md.digest();
 }

 private File lookupFile( String datafile ) {
  File fdata = new File(datafile);
  // Relative paths are resolved against the real path of the web application root, and absolute
  // paths are used as given.
  if(!fdata.isAbsolute())
   fdata = new File(pageContext.getServletContext().getRealPath("/"), datafile);
  return fdata;
 }

 public void release() {
   dropData();
 }

 private void dropData() {
  this.id = null;
  this.algorithm = null;
  this.data = null;
  this.digest = null;
  this.encode = true;
  this.sBody = null;
 }

 /**
  * Returns exactly 8 bits. A negative byte sign-extends to 32 ones and zeros, so only the low 8
  * are kept: -1 gives "11111111", while 5 gives "101", padded to "00000101".
  */
 private String toBinaryString( byte ch ) {
  String strChar = Integer.toBinaryString(ch);
  
  if ( ch < 0 )
    strChar = strChar.substring(strChar.length()-8);

  while ( strChar.length() <8 )
  strChar = "0" + strChar; 

 return strChar; 
 }

 // return a base64 encoding of a buffer
 private String encode(byte cdata[], int cbuf) {
  StringBuffer out = new StringBuffer();

  for ( int idx=0; idx < cbuf; idx+=3 ) {
   String slice;

   // 3 left
   if( idx+2 < cbuf ) {
    slice = toBinaryString(cdata[idx])
       +toBinaryString(cdata[idx+1])
       +toBinaryString(cdata[idx+2]);

    // The "00" prefix leaves the value unchanged, so each parse yields 0 to 63.
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(0,6), 2 ) ) );
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(6,12), 2 ) ) );
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(12,18), 2 ) ) );
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(18,24), 2 ) ) );
   } 
   else if( idx+1 < cbuf ) { // 2 left
    // Two bytes give 16 bits, padded to 18 for three characters and one '='.
    slice = toBinaryString(cdata[idx])
       +toBinaryString(cdata[idx+1])
       +"00";
                                            
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(0,6), 2 ) ) );
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(6,12), 2 ) ) );
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(12,18), 2 ) ) );
    out.append( fillchar );   
   } 
   else { // 1 left
    slice = toBinaryString(cdata[idx])+"0000";
                                                                  
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(0,6), 2 ) ) );
    out.append( cvt.charAt( Integer.parseInt( "00"+slice.substring(6,12), 2 ) ) );
    out.append( fillchar );
    out.append( fillchar );   
   }
  }

 return out.toString();
 }

}
