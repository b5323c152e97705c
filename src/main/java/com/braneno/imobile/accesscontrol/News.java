/*
 * Mutable holder for one news item: id, title, link, description, button settings, and an option
 * key with start and end dates, all stored as strings. It also holds a list of NewsButton objects
 * and a nested list of News. Setters store the lists they are given and getters return those same
 * list objects, so changes made through either reference are shared. Every field stays null until
 * it is set.
 */
package com.braneno.imobile.accesscontrol;

import java.util.ArrayList;

public class News {
	/**
	 * Child items of the same type, left null unless setNews is called.
	 */
	private ArrayList<News> news;

	private String title;

	private String description;

	private String newsurl;

	private ArrayList<NewsButton> button;

	private String btn_type;

	private String btn_title;

	private String newsID;

	private String buttonNew;

	private String options_key;

	private String options_start_Date;

	private String options_end_Date;

	public News(){
		
	}
	/**
	 * Fills only id, title, url and description, routed through the setters; the button, option
	 * and list fields remain null.
	 */
	public News(String newsID,String title,String newsurl,String description){
		setNewsID(newsID);
		setTitle(title);
		setNewsurl(newsurl);
		setDescription(description);
	}

	public ArrayList<News> getNews() {
		return news;
	}

	public void setNews(ArrayList<News> news) {
		this.news = news;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<NewsButton> getButton() {
		return button;
	}

	public void setButton(ArrayList<NewsButton> button) {
		this.button = button;
	}

	public String getBtn_type() {
		return btn_type;
	}

	public void setBtn_type(String btn_type) {
		this.btn_type = btn_type;
	}

	public String getBtn_title() {
		return btn_title;
	}

	public void setBtn_title(String btn_title) {
		this.btn_title = btn_title;
	}

	public String getButtonNew() {
		return buttonNew;
	}

	public void setButtonNew(String buttonNew) {
		this.buttonNew = buttonNew;
	}

	public String getOptions_key() {
		return options_key;
	}

	public void setOptions_key(String options_key) {
		this.options_key = options_key;
	}

	public String getOptions_start_Date() {
		return options_start_Date;
	}

	public void setOptions_start_Date(String options_start_Date) {
		this.options_start_Date = options_start_Date;
	}

	public String getOptions_end_Date() {
		return options_end_Date;
	}

	public void setOptions_end_Date(String options_end_Date) {
		this.options_end_Date = options_end_Date;
	}

	public String getNewsID() {
		return newsID;
	}

	public void setNewsID(String newsID) {
		this.newsID = newsID;
	}

	public String getNewsurl() {
		return newsurl;
	}

	public void setNewsurl(String newsurl) {
		this.newsurl = newsurl;
	}

}
