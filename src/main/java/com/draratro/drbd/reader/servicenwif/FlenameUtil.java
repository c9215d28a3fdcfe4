package com.draratro.drbd.reader.servicenwif;

import android.text.TextUtils;
import android.util.Log;

import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FlenameUtil {

    private final static String[] invalidPatterns = new String[] {
    	"[\u0001-,\\.-\\/\\:-\\@\\[-\\^\\`\\{-\u007F]",	/*U+0001-007F excluding alnum, U+002D(-) and U+005F(_)*/
    	"[\u2400-\u2421\u2423-\u243F]",				    /*U+2400-243F excluding U+2422*/
    	"[\uD800-\uDFFF]"								/*surrogates U+D800-DFFF*/
    };
    
    /**
     * create file name
     * @param fileName source file name, used for the extension and as fallback name
     * @param variant "sample" to mark the file as a sample
     * @param title title of the book
     * @param author author of the book
     * @param directory directory the file will be created in
     * @return a file name that can be created in the directory, or null
     */
    public static String createFileName(String fileName, String variant, String title, String author, String directory) {
    	String ret = null;
    	if(fileName != null) {
        	DrmManager dm = DrmManager.getInstance();
        	String extension = null;
        	String name = null;
        	// Get extension
        	Pattern	pt;
        	Matcher mt;
        	if(dm.getDrmType() == DrmType.MARLIN) {
        		extension = "mnh";
        	} else {
	        	pt = Pattern.compile("^.*\\.([^\\.]*)$");
	        	mt = pt.matcher(fileName);
	        	if(mt.find()) {
	        		extension = mt.group(1);
	        	}
        	}
        	// Generate new file name
        	name = new String("");		// filename built from title and author
        	if(title!=null) {
        		StringBuffer sb = new StringBuffer();
        		String	p;
        		p = new String(title);
        		for(int i=0; i<invalidPatterns.length; i++) p = p.replaceAll(invalidPatterns[i], "");
        		int len = p.length();
        		name += sb.append(p, 0, 64<len ? 64 : len).toString();
        	}
        	if(TextUtils.isEmpty(name)) {
	        	pt = Pattern.compile("^.*\\/([^\\/][^\\/|]*)[$^\\.]");
	        	mt = pt.matcher(fileName);
	        	if(mt.find()) name = mt.group(1);
	        	else name = "UNKNOWN";
        	} else {
        		name += "-";
	        	if(author!=null) {
	        		StringBuffer sb = new StringBuffer();
	        		String	p;
	        		p = new String(author);
	        		for(int i=0; i<invalidPatterns.length; i++) p = p.replaceAll(invalidPatterns[i], "");
	        		int len = p.length();
	        		name += sb.append(p, 0, 64<len ? 64 : len).toString();
	        	}
        	}
	    	String sampleName = "";
	    	if(variant!=null && variant.equals("sample")) {
	    		sampleName += "-サンプル";
	    	}
        	int i=0;
        	String baseName = name + sampleName;
        	name = baseName + "." + extension;
        	// Create File
        	while(new File(directory+"/"+name).exists() && i<(65535-1)) {
    			name = baseName + "(" + (i+1) + ")." + extension;
        		i++;
    		}
        	if(65535-1 == i) {
        		// Fail
        		name = null;
        	} else {
    			File f = new File(directory+"/"+name);
    			try {
    				if(f.createNewFile()) {
						f.delete();
						ret = name;
    				} else {
    					ret = null;
    				}
				} catch (IOException e) {
					Log.e("FlenameUtil", e.getStackTrace().toString());
					e.printStackTrace();
					ret = null;
				}
        	}
    	}
		return ret;
    }
}
