package com.fenroto.radio;

import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcyStreamMeta {

	protected URL streamUrl;
	private Map<String, String> metadata;
	private boolean isError = false;

	public String getArtist() throws IOException {
		String streamTitle = getStreamTitle();
		// Text before the first " - "; if there is no separator, or it is at index 0, the whole
		// title.
		return (
				streamTitle
				.substring(0,streamTitle
						.indexOf(" - ") > 0
						? streamTitle.indexOf(" - ") : streamTitle.length())
				).trim();
	}
	
	public String getTitle() throws IOException {
		String streamTitle = getStreamTitle();
		// Text after " - ": for "A - B", indexOf is 1, substring(3) is " B", and trim gives "B".
		// Titles of 2 or fewer characters, and titles without " - ", are returned whole.
		return (
				streamTitle
				.substring(
						streamTitle.length() > 2 && streamTitle.contains(" - ")
						? streamTitle.indexOf(" - ") + 2 : 0)
				).trim();
	}

	String streamTitleRaw, streamTitleClean, tempTitle;
	private Map<String, String> metaData;
	private String getStreamTitle() throws IOException {
		metaData = this.getMetadata();
		if ((metaData == null) || !metaData.containsKey("StreamTitle")) {
			return "";
		}
		streamTitleRaw = metaData.get("StreamTitle");
		streamTitleClean = streamTitleRaw.replace("&apos;", "\u2019").replace("&amp;", "&");
		return streamTitleClean;
	}

	private Map<String, String> getMetadata() throws IOException {
		//Refresh metadata every time if missing info
		if (metadata == null || !metadata.containsKey("StreamTitle") || metadata.get("StreamTitle").isEmpty())
			refreshMeta();
		return metadata;
	}

	public synchronized void refreshMeta() throws IOException {
		retrieveMetadata();
	}

	private synchronized void retrieveMetadata() throws IOException {
    	//Try to get /7.html page if the station have one
    	try {
    		URLConnection con = new URL("http://" + streamUrl.getAuthority() + "/7.html").openConnection();
    		con.setRequestProperty("User-Agent", "Mozilla/5.0");
    		Map<String, List<String>> headers = con.getHeaderFields();
    		if (headers.size() > 0){
    			// The null key holds the status line; only a 200 reply is read as the 7.html page.
    			if (headers.containsKey(null) &&
    					(headers.get(null).get(0).startsWith("HTTP/1.0 200") || headers.get(null).get(0).startsWith("HTTP/1.1 200"))) {

    				final StringBuilder res = new StringBuilder();
    				final char[] buf = new char[4096];
    				final InputStream is = con.getInputStream();
    				InputStreamReader isR = new InputStreamReader(is, "UTF-8"); 				
    				int n;
    				while ((n = isR.read(buf)) != -1) 
    					res.append(buf, 0, n);
    				isR.close();
    				is.close();
    				String tempText = res.toString();
    				Log.w("HTML", "7.html:" + tempText);
    				tempText = Html.fromHtml(tempText).toString().trim();
    				Log.w("HTML dec", "7.html:" + tempText);
    				if (!tempText.isEmpty()){
    					// The page is comma-separated and the title is the last field. Limit 7
    					// keeps commas inside the title, e.g. the seventh piece stays "Foo, Bar".
    					String[] props = tempText.split(",", 7);
    					metadata = new HashMap<String, String>();
    					metadata.put("StreamTitle", props[props.length - 1]);
    					return;
    				}
    			}
    		} else {
    			// No headers at all: give up without trying the stream itself
    			return;
    		}
    	} catch (Exception e) {
    	}
		InputStream is = null;
		try {
            final URLConnection stm = this.streamUrl.openConnection();
            // This asks the server to interleave metadata blocks into the audio.
            stm.setRequestProperty( "Icy-MetaData", "1" );
            stm.setRequestProperty( "Connection", "close" );
            stm.setRequestProperty( "User-Agent", "Winamp 2.81");
            stm.setRequestProperty( "Accept", null );
            stm.connect();
            Map<String, List<String>> headers = stm.getHeaderFields();
            is = stm.getInputStream();
            int metaDataOffset = 0;
            // Some servers reply with a non-HTTP status line, so the parsed headers lack
            // icy-metaint. The raw headers are then read from the body up to the blank line,
            // capped at 5000 characters.
            if (!headers.containsKey("icy-metaint")) {
            	// Headers are sent via HTTP
                final StringBuilder buf = new StringBuilder();
                int icyip;
                while (((icyip = is.read()) != -1) && (buf.length() < 5000)) {
                    buf.append((char) icyip);
                    if ((buf.length() > 5) &&
                                    (buf.substring(buf.length() - 4, buf.length()).equals("\r\n\r\n"))) {
                        break;
                    }
                }
                // Match headers to get metadata offset within a stream
                final Pattern p = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                final Matcher m = p.matcher(buf.toString());
                if (m.find()) {
                    metaDataOffset = Integer.parseInt(m.group(2));
                }
            } else {
            	metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
            }
            // In case no data was sent
            if (metaDataOffset == 0) {
            	isError = true;
                return;
            }
            // Read metadata
			int b;
			int count = 0; 
			int metaDataLength = 4080; // 4080 is the max length
			boolean inData = false;
			byte metadataBuf[] = new byte[8096];
			int bufLen = 0;
			// Stream position should be either at the beginning or right after headers
			while ((b = is.read()) != -1) {
			  count++;

			  // Length of the metadata
			  if (count == metaDataOffset + 1) {
			    // After every metaDataOffset audio bytes comes one length byte counted in 16-byte
			    // units: value 3 means 48 bytes, and 255 gives the 4080 maximum. A zero byte means
			    // no metadata in this block, leaving an empty map.
			    metaDataLength = b * 16;
			  } 

			  inData = count > metaDataOffset + 1 && count <= (metaDataOffset + 1 + metaDataLength);
			  // check if we're in data part
			  if (inData) {
				  // Zero bytes are padding and are dropped.
				  if (b != 0) {
					  metadataBuf[bufLen] = (byte)b;
			    	  bufLen++;
			      }
			  }
			  // if we've got it all, stop the loop
			  if (count > (metaDataOffset + metaDataLength))
				  break;
			}
			metadata = IcyStreamMeta.parseMetadata(new String(metadataBuf, 0, bufLen, "UTF-8").trim());
        } catch (final Exception e) {
        	isError = true;
        } finally {
        	// Closes the request on every path: after reading, with no metadata interval, or on a read error.
        	if (is != null) try { is.close(); } catch (IOException e) {}
        }
	}

	/**
	 * Check if there were error reading stream
	 */
	public boolean isError() {
		return isError;
	}
	
	public URL getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(URL streamUrl) {
		// Clearing the cache and the error flag forces the next read to fetch from the new stream.
		this.metadata = null;
		this.streamUrl = streamUrl;
		this.isError = false;
	}

	public static Map<String, String> parseMetadata(final String metaString) {
	    final Map<String, String> metadata = new HashMap<String, String>();
	    
 // Only StreamTitle is taken. DOTALL lets it span lines, and the lazy match ends a title at the
 // first apostrophe followed by ';' or the end, so apostrophes inside the title are kept.
 final Pattern patt = Pattern.compile(".*?StreamTitle=\\'(.*?)\\'(?:;|$)", Pattern.DOTALL);
 Matcher match;
 if (metaString.contains("StreamTitle=")){
	 match = patt.matcher(metaString);
	 if (match.find())
	 	{
			metadata.put("StreamTitle", match.group(1));	  
		}
	 }
	    
return metadata;
}
	public static Map<String, String> parseMetadata_or(final String metaString) {
	    final Map<String, String> metadata = new HashMap<String, String>();
	    final String[] metaParts = metaString.split(";");
	    // Only key='value' parts with letter keys are kept; values containing ';' or an apostrophe
	    // are split or dropped.
	    final Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
	    Matcher m;
	    for (int i = 0; i < metaParts.length; i++) {
	        m = p.matcher(metaParts[i]);
	        if (m.find()) {
	            metadata.put(m.group(1), m.group(2));
	        }
	    }
	    
	return metadata;
}
}
