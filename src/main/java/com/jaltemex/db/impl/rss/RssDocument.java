/*
 * Reads an RSS document from a URL or a local file and turns each item element into a Message.
 * parse builds a SaxFeedParser, whose base class decides from the argument whether it is a URL or
 * a file path and opens the stream, and a namespace-aware SAX parser then drives RssHandler. The
 * handler gathers element text in one shared builder, routes known tags to the matching Message
 * setters, stores other tags inside an item under their own name, and adds the message to its list
 * when the item closes. Every failure is rethrown as an unchecked RuntimeException.
 */
package com.jaltemex.db.impl.rss;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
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
	/**
	 * Replaced on each call to parse.
	 */
	private SaxFeedParser _sax;
	
	public List<Message> parse(String sURL){
		_sax= new RssDocument.SaxFeedParser(sURL);
		return _sax.parse();	
	}	
	
	/**
	 * Inner class, so it is created through an RssDocument instance, as SaxFeedParser.parse does.
	 */
	public class RssHandler extends DefaultHandler{
		private boolean isItem;
		private List<Message> messages;
		private Message currentMessage;    
		private StringBuilder builder;
		
		 public List<Message> getMessages(){    
	      return this.messages;       
	    }
		 
	    @Override      
	    public void characters(char[] ch, int start, int length)        
	        throws SAXException {      
	      super.characters(ch, start, length);        
	      // Text for one element can arrive in several chunks, so it is appended here and read
	      // only in endElement.
	      builder.append(ch, start, length);            
	    }
	    
	    /**
	     * Gives each standard key an entry by calling its setter with null when the item lacked
	     * that tag, so readers of the map find every standard key; keys already present keep their
	     * values.
	     */
	    private void completeMessage(Message currentMessage){

	    	if (currentMessage==null){
	    		return;
	    	}
	    	
	    	try{
		    	if (!currentMessage.getHashMap().containsKey(Message.TITLE)){
		    		currentMessage.setTitle(null);  
		    	}
		    	
		    	if (!currentMessage.getHashMap().containsKey(Message.DESCRIPTION)){
		    		currentMessage.setDescription(null);  
		    	}
		    	
		    	if (!currentMessage.getHashMap().containsKey(Message.IMAGE)){
		    		currentMessage.setImagen(null);  
		    	}
		    	  		    	
		    	if (!currentMessage.getHashMap().containsKey(Message.LINK)){
		    		currentMessage.setLink(null);  
		    	}
		    	
		    	if (!currentMessage.getHashMap().containsKey(Message.PUB_DATE)){
		    		currentMessage.setDate(null);  
		    	}
	    	} catch (Exception ex){
	    		ex.printStackTrace();
	    	}
	    }
	    
	    @Override      
	    public void endElement(String uri, String localName, String name)        
	        throws SAXException {      
	      super.endElement(uri, localName, name);        
	      // Before the first item, currentMessage is null, so channel-level title, link and
	      // description are skipped.
	      if (this.currentMessage != null){      
	      	if (localName.equalsIgnoreCase(Message.TITLE)){        
	        	currentMessage.setTitle(builder.toString());        
	        } else if (localName.equalsIgnoreCase(Message.LINK)){        
	        	currentMessage.setLink(builder.toString());        
	        } else if (localName.equalsIgnoreCase(Message.DESCRIPTION)){        
	        	currentMessage.setDescription(builder.toString());        
	        } else if
	        	(localName.equalsIgnoreCase(Message.PUB_DATE)){        
	        	currentMessage.setDate(builder.toString());        
	        }else if 
        		(localName.equalsIgnoreCase(Message.IMAGE)){    
	        	currentMessage.setImagen(builder.toString());
	        }else if 
        		(localName.equalsIgnoreCase(Message.ITEM)){   
	        	//Items se hace como un hash map, que iremos rellenando
	        	//con todas las etiquetas que aparezcan:
	        	completeMessage(currentMessage);
	        	this.messages.add(currentMessage);      
	        	this.isItem = false;      
	      	} else if (isItem){        
	      		currentMessage.setValue(localName, builder.toString());        
	      	}      
	      }            
	      // Cleared after every end tag, so the text of a closed element never carries over into
	      // the next one.
	      builder.setLength(0);      
	    }            
	    @Override      
	    public void startDocument() throws SAXException {      
	      super.startDocument();      
	      this.isItem = false;      
	      // A fresh list and builder for each document, so neither messages nor text carry over
	      // from an earlier parse.
	      this.messages = new ArrayList<Message>();      
	      this.builder = new StringBuilder();      
	    }          
	    @Override      
	    public void startElement(String uri, String localName, String name,        
	        Attributes attributes) throws SAXException {      
	      super.startElement(uri, localName, name, attributes);        
	      // Matched case-insensitively on the local name, so ITEM or Item also starts a new
	      // message.
	      if (localName.equalsIgnoreCase("item")){      
	        this.isItem = true;      
	        this.currentMessage = new Message();      
	      }      
	    this.builder.setLength(0);      
	    }      
	}
	public class SaxFeedParser extends BaseFeedParser{  
	  protected SaxFeedParser(String feedUrl){
	    super(feedUrl);      
	  }            
	  public List<Message> parse(){        
	    SAXParserFactory factory = SAXParserFactory.newInstance();        
	    // Needed so SAX fills localName, which every tag comparison in RssHandler uses.
	    factory.setNamespaceAware(true);
	    try {      
	      // No se resuelven entidades externas
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      SAXParser parser = factory.newSAXParser();        
	      RssHandler handler = new RssHandler();                       
	      InputStream iStream=this.getInputStream();
	      InputSource oSource=new InputSource(iStream);
	      // La codificación se detecta a partir del propio documento.
	      oSource.setEncoding(null);
	      parser.parse(oSource, handler);        
	      iStream.close();
	      // Messages are in document order.
	      return handler.getMessages();        
	      } catch (Exception e){        
	    	  throw new RuntimeException(e);
	      }      
	    }                    
	  }  
	
	public interface FeedParser {            
		  List<Message> parse();
	}
	
	public abstract class BaseFeedParser implements FeedParser{      
		boolean isFile=false;
		URL feedUrl=null;
		String sPath=null;
		
		  /**
		   * A string that is not a valid URL, such as feeds/news.xml, makes isFile true; sPath
		   * keeps the raw string either way.
		   */
		  protected BaseFeedParser(String feedUrl){
				  try{
					  this.feedUrl=new URL(feedUrl);		
				  }catch (MalformedURLException ex){
					  //Cambiamos el indicador isFile a true:
					  isFile=true;
				  } finally{
					  this.sPath=feedUrl;  
				  }
		  }         
		  protected InputStream getInputStream(){        
			  try {
		      if (isFile){
		    	  return new FileInputStream(sPath);
		      } else{
		    	  return feedUrl.openConnection().getInputStream();
		      }
		    
		      } catch (IOException e){        
		        // An IOException from either source becomes a RuntimeException, which parse then
		        // wraps again.
		        throw new RuntimeException(e);    
		      }      
		    }        
	}
}
