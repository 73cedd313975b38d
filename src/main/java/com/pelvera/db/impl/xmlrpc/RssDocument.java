/*
 * Reads an RSS feed from a URL or a local file path and turns each item element into a Message.
 * parse builds a SaxFeedParser, whose base class decides at construction whether the path is a URL
 * or a file and later opens the matching stream. The SAX parser then drives RssHandler, which
 * collects the text between tags and hands it to the current Message's setters as each element
 * closes. Any I/O or parse failure is rethrown as a RuntimeException.
 */
package com.pelvera.db.impl.xmlrpc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssDocument {
	
	public RssDocument(){}
	
	// El XML Feed que vamos a leer.
	private SaxFeedParser _sax;	
	
	public List<Message> parse(String sPath){
		_sax = new SaxFeedParser(sPath);
		return _sax.parse();
	}
	  
	public abstract class BaseFeedParser implements FeedParser {
		//El feedurl debe traernos un stream
		//con nuestra información.
		boolean isFile = false;
		URL feedUrl = null;
		String sPath = null;
	    /**
	     * A string that new URL rejects, such as a plain file path, is treated as a file. sPath
	     * keeps the original string in both cases.
	     */
	    protected BaseFeedParser(String feedUrl){
	    	try
	    	{
	    		this.feedUrl = new URL(feedUrl);
	    	}catch(java.net.MalformedURLException mue){
	    		this.isFile = true;
	    	} finally{
	    		this.sPath = feedUrl;
	    	}
	    }
	    
	    //Con esto nos conectamos a nuestro Host/Archivo y obtenemos el stream con la información.
	    protected InputStream getInputStream() {
	      try {
	    	if (this.isFile)
	    	{
				return new FileInputStream(sPath);
	    	}
	    	else
	    	{
	    		return feedUrl.openConnection().getInputStream();	    			
	    	}
	      } catch (IOException e) {
	    	  throw new RuntimeException(e);
	      }
	    }
	}
	  
	public class SaxFeedParser extends BaseFeedParser {
	  protected SaxFeedParser(String feedUrl) {
	      super(feedUrl);
	 }
	
	  @Override
	  public List<Message> parse() {
	     SAXParserFactory factory = SAXParserFactory.newInstance();
	     // With namespace awareness on, SAX fills localName without any prefix, and the handler
	     // matches tags only by localName.
	     factory.setNamespaceAware(true);
	     SAXParser parser;
	     try {
	        parser = factory.newSAXParser();
	        RssHandler handler = new RssHandler();
	        InputStream is = getInputStream();
	        InputSource source = new InputSource(is);
	        // The encoding is left unset, so the parser uses the one the XML declaration gives.
	        source.setEncoding(null);
	        parser.parse(source, handler);
	        is.close();
	        return handler.getMessages();
	     } catch (Exception e) {
	        throw new RuntimeException(e);
	     }
	  }
	  
	}
	
	public interface FeedParser {
		List<Message> parse();
	}
	  
	public class RssHandler extends DefaultHandler {
		
		// Lista final de mensajes processados.
		private List<Message> messages;
		private Message currentMessage;
		private StringBuilder builder;
		private boolean isItem;
	  
		public List<Message> getMessages(){
	      return this.messages;
		}
	  
		// No se resuelven entidades externas del documento.
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		throws IOException, SAXException {
	      return new InputSource(new StringReader(""));
		}
	  
		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
	      super.characters(ch, start, length);
	      // SAX may deliver one text node in several characters calls, so the pieces are appended
	      // and read only at endElement.
	      builder.append(ch, start, length);
	}
	
	/**
	 * Makes sure the title, description, image, link and pubDate keys all exist in the map, adding
	 * a null value for any the item lacked, since each of these setters stores null when given
	 * null. Author is not filled in.
	 */
	private void completeMessage(Message message)
	{
		if (null == message)
			return;
		try
		{
			if (!message.getHashMap().containsKey(Message.TITLE))
			{
				message.setTitle(null);
			}
			if (!message.getHashMap().containsKey(Message.DESCRIPTION))
			{
				message.setDescription(null);
			}
			if (!message.getHashMap().containsKey(Message.IMAGE))
			{
				message.setImagen(null);
			}
			if (!message.getHashMap().containsKey(Message.LINK))
			{
				message.setLink(null);
			}
			if (!message.getHashMap().containsKey(Message.PUB_DATE))
			{
				message.setDate(null);
			}
			
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	    @Override
	    public void endElement(String uri, String localName, String name)
	            throws SAXException {
	        super.endElement(uri, localName, name);
	        if(this.currentMessage != null) {
	        // Tag names are compared case-insensitively, so "PUBDATE" and "pubDate" both reach
	        // setDate. Inside an item, any tag other than the five known ones and item itself goes
	        // to setValue under its local name.
	        if (localName.equalsIgnoreCase(Message.TITLE)) {
	            currentMessage.setTitle(builder.toString());
	         } else if (localName.equalsIgnoreCase(Message.LINK)) {
	            currentMessage.setLink(builder.toString());
	         } else if (localName.equalsIgnoreCase(Message.DESCRIPTION)) {
	            currentMessage.setDescription(builder.toString());
	        } else if (localName.equalsIgnoreCase(Message.PUB_DATE)) {
	            currentMessage.setDate(builder.toString());
	        } else if (localName.equalsIgnoreCase(Message.IMAGE)) {
	            currentMessage.setImagen(builder.toString());
	        }else if (localName.equalsIgnoreCase(Message.ITEM)){
	    		completeMessage(currentMessage);
	            messages.add(currentMessage);
	            isItem =  false;
	         } else if (isItem)
	        		 currentMessage.setValue(localName, builder.toString());
	        }
	         // The buffer is cleared after every end tag, as startElement also does, so the text
	         // of one element does not carry into the next.
	         builder.setLength(0);
	   }
	  
	    @Override
	    public void startDocument() throws SAXException {
	        super.startDocument();
	        isItem = false;
	        // A fresh list and buffer are created for each parse, so startDocument must come
	        // before any other callback.
	        messages = new ArrayList<Message>();
	        builder = new StringBuilder();
	    }
	  
	    @Override
	    public void startElement(String uri, String localName, String name,
	                         Attributes attributes) throws SAXException {
	        super.startElement(uri, localName, name, attributes);
	        if (localName.equalsIgnoreCase(Message.ITEM)){
	            isItem = true;
	            this.currentMessage = new Message();
	       }
	       builder.setLength(0);
	    }
	  }
}
