/*
 * Declares the page variable a digest tag creates, only when an id is given, and makes it visible
 * after the end tag.
 */
package com.cj.digest;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo
{
    public strVariable() { 
	super();
    }

    public VariableInfo[] getVariableInfo(TagData data) {
	String  var = data.getAttributeString("id");
	String  enc = data.getAttributeString("encode");
	String  cls = null;

        if (var == null)
	    return null;
        else {
            if( enc == null )
             enc = "true";

            // A missing encode counts as true, so the variable is a String, and any other value
            // makes it an Object.
            if( enc.equalsIgnoreCase("true") )
             cls = "java.lang.String";
            else
             cls = "java.lang.Object";

            VariableInfo vi = 
		new VariableInfo( var, cls, true, VariableInfo.AT_END);
            return new VariableInfo[] { vi };
	}
    }
}
