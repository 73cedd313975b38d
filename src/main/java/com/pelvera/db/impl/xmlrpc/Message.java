/*
 * Holds one feed item's fields in two forms: as typed values (strings, URLs and a parsed date) and
 * as strings in a key-to-value map keyed by the public tag-name constants. The URL and date
 * setters convert their input. On empty or unparseable text they store null in both the field and
 * the map, while the plain text setters store the value as given. A parser inspects the map to see
 * which fields are already set, and compareTo orders items by date, newest first.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Representación de un mensaje RSS.
 * 
 */
public class Message implements Comparable<Message>{
	
	public static final String ITEM = "item";
	public static final String AUTOR = "autor";
	public static final String TITLE = "title";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String PUB_DATE = "pubDate";
	public static final String IMAGE = "image";
	
	//Sujeto al formato de los datos en el RSS, siempre en inglés.
	final SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	private String Autor; 
	private String title; 
	private Date date; 
	public String getDate(){
		return FORMATTER.format(date); 
	}
	private String description; 
	private URL link;
	private URL imagen;
	private HashMap<String, String> listValues = new HashMap<String, String>();
	
	/**
	 * Stores any tag value under its name. An empty string becomes a null value, but the key is
	 * still added, so containsKey reports it as present.
	 */
	public void setValue(String idvalue, String contentValue){
		try
		{
			if (TextUtils.isEmpty(contentValue))
			{
				listValues.put(idvalue, null);			
				return;
			}
			listValues.put(idvalue, contentValue);
		} catch (Exception e) {
			listValues.put(idvalue, null);
		}
	}
	
	public void setLink(String strlink){
		try {
			if (TextUtils.isEmpty(strlink)){
				link = null;
				listValues.put(LINK, null);
				return;
			}
			link = new URL(strlink);
			if (link == null)
				listValues.put(LINK, null);
			else
				listValues.put(LINK, link.toString());
		} catch (MalformedURLException e) {
			link =  null;
			listValues.put(LINK, null);
		}		
	}
	
	public void setDate(String strdate){
		if (TextUtils.isEmpty(strdate)){
			date = null;
			listValues.put(PUB_DATE, null);
			return;
		}
		// Pads the text with zeros until it ends in "00", so a zone offset given only in hours,
		// such as "+02", becomes "+0200", which the Z pattern accepts. The padding runs before the
		// trim.
		while (!strdate.endsWith("00"))
		{
			strdate += '0';
		}
		
		try{
			date = FORMATTER.parse(strdate.trim());
			listValues.put(PUB_DATE, getDate());
		}catch(ParseException e){
			date = null;
			listValues.put(PUB_DATE, null);
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	/**
	 * Compares another.date to this.date, so a later date sorts first. A null argument makes this
	 * message compare greater.
	 */
	@Override
	public int compareTo(Message another) {
		if (another == null) return 1;
		// ordenamos por fecha descendiente
		return another.date.compareTo(this.date);
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	public void setTitle(String strTitle){
		title = strTitle;
		listValues.put(TITLE, title);
	}
	
	public void setAutor(String strAutor){
		Autor = strAutor;
		listValues.put(AUTOR, Autor);
	}
	
	public void setDescription(String strDescription){
		description = strDescription;
		listValues.put(DESCRIPTION, description);
	}
	
	public void setImagen(String strImagen){
		if (TextUtils.isEmpty(strImagen)){
			imagen = null;
			listValues.put(IMAGE, null);
			return;
		}
		try {
			imagen = new URL(strImagen);
			if(imagen == null)
				listValues.put(IMAGE, null);
			else
				listValues.put(IMAGE, imagen.toString());
				
		} catch (MalformedURLException e) {
			imagen = null;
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
	 * Returns the live map held in listValues, so changes made by a caller affect this message.
	 */
	public HashMap<String, String> getHashMap()
	{
		return listValues;
	}
}
