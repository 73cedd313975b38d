/*
 * Holds one feed item. Each setter fills a typed field and also mirrors the value as a string into
 * a map keyed by the tag-name constants, and getHashMap exposes that map, including extra tags
 * stored through setValue. Empty or unparsable input is stored as a null entry rather than left
 * out, so containsKey tells a tag that was seen apart from one never set. Messages compare by
 * date.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Message implements Comparable<Message>{
  private String description;

  private URL link;

  private String title;

  private Date date;
  /**
   * Parses and prints dates in the pubDate style with English day and month names, whatever the
   * device locale is.
   */
  final SimpleDateFormat FORMATTER = 
      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String PUB_DATE = "pubDate";
  public static final String AUTOR = "autor";
  public static final String LINK = "link";
  public static final String IMAGE = "image";
  
  public static final String ITEM = "item";

  /**
   * A key whose value is null means the tag was seen but was empty or invalid.
   */
  private HashMap<String, String> listValues= new HashMap<String, String>();
  
private URL imagen;
private String Autor;

  public void setValue(String sKey,String sValue){
	  try{
		  // Empty text becomes a null entry, so the key still counts as present.
		  if (TextUtils.isEmpty(sValue)){
			  listValues.put(sKey, null);  
		  } else{
			  listValues.put(sKey, sValue);  
		  }	  
	  }catch (Exception e){
		  listValues.put(sKey, null);  
	  }		  
  }

public void setLink(String sLink) {
	
	try{
	if (TextUtils.isEmpty(sLink)){
		link =null;
		listValues.put(LINK, null);
	} else{
		
		this.link = new URL(sLink);
		
		if (link==null){
			listValues.put(LINK, null);	
		} else{
			listValues.put(LINK, link.toString());
		}
	}		  
	}catch(MalformedURLException ex){
		link=null;
		listValues.put(LINK, null);
	}
  }

  public String getDate() {
    return FORMATTER.format(date);
  }

  public void setDate(String sDate){
	  if (TextUtils.isEmpty(sDate)){
		  date=null;
		  listValues.put(PUB_DATE, null);
	  } else{
		  // Pads with zeros until the text ends in "00", so a short zone such as +01 becomes +0100
		  // and fits the Z pattern; text already ending in 00 is left as is.
		  while(true){
			  if (sDate.endsWith("00")){
				  break;
			  }
			  sDate+="0";
		  }
		  try{
			  date=FORMATTER.parse(sDate.trim());
			  // Stores the date re-formatted through FORMATTER, not the raw input, so the map
			  // holds a single normalized form.
			  listValues.put(PUB_DATE,getDate());
		  }catch(ParseException e){
			  date=null;
			  listValues.put(PUB_DATE, null);
		  }
	  }
  }


@Override
public int hashCode(){
	return super.hashCode();
}

@Override
public boolean equals(Object o) {
	return super.equals(o);
}

@Override
public String toString() {
	return "";
}

@Override
public int compareTo(Message other) {
	// A null argument sorts before this message.
	if (other==null){
		return 1;
	}
	// Orders messages newest first. Messages without a date sort last.
	if (date==null){
		return other.date==null ? 0 : 1;
	}
	if (other.date==null){
		return -1;
	}
	return other.date.compareTo(date);
}

public void setTitle(String title) {
	this.title=title;
	listValues.put(TITLE, this.title);
}

public void setAutor(String autor) {
	this.Autor=autor;
	listValues.put(AUTOR, this.Autor);
}

public void setDescription(String description) {
	this.description = description;
	listValues.put(DESCRIPTION,this.description);
}

public void setImagen(String sImage) {
	
	try{
		  if (TextUtils.isEmpty(sImage)){
			  this.imagen=null;  
			  listValues.put(IMAGE,null);
		  } else{
			  // A malformed address lands in the catch below, which clears both the field and the
			  // map entry.
			  this.imagen=new URL(sImage);
			  if (imagen==null){
				  listValues.put(IMAGE,null);  
			  } else{
				  listValues.put(IMAGE,imagen.toString());
			  }
		  }
	  }catch (MalformedURLException ex){
		  imagen=null;
		  listValues.put(IMAGE, null);  
	  }
	
		
}


public String getDescrition(){
	return description;
}

public String getTitle(){
	return title;
}
public String getAutor(){
	return Autor;
}

public URL getLink(){
	return link;
}

public URL getImage(){
	return imagen;
}

/**
 * Returns the live map, so changes the caller makes show up in this message.
 */
public HashMap<String, String> getHashMap(){
	return listValues;
}
}
