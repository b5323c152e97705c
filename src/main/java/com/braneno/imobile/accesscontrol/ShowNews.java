/*
 * Plain mutable holder for one news entry to display: id, title, description, link, confirm and
 * cancel button labels, and theme and font colors, all kept as strings. The no-argument
 * constructor leaves every field null.
 */
package com.braneno.imobile.accesscontrol;

public class ShowNews {

	private String nID;

	private String nTitle;

	private String nDesc;

	private String nUrl;

	private String nBtnConfirm;

	private String nBtnCancel;

	private String nThemeColor;
	
	private String nFontcolor;

	public ShowNews(){
		
	}
	
	/**
	 * Parameters follow field order and go through the setters, so the eighth argument becomes
	 * nFontcolor. Every parameter is a String, so the compiler cannot catch arguments given in the
	 * wrong order.
	 */
	public ShowNews(String nID, String nTitle, String nDesc, String nUrl,
			String nBtnConfirm, String nBtnCancel, String nThemeColor,String nfontColor) {
		setnID(nID);
		setnTitle(nTitle);
		setnDesc(nDesc);
		setnUrl(nUrl);
		setnBtnConfirm(nBtnConfirm);
		setnBtnCancel(nBtnCancel);
		setnThemeColor(nThemeColor);
		setnFontcolor(nfontColor);
	}

	public String getnID() {
		return nID;
	}

	public void setnID(String nID) {
		this.nID = nID;
	}

	public String getnTitle() {
		return nTitle;
	}

	public void setnTitle(String nTitle) {
		this.nTitle = nTitle;
	}

	public String getnDesc() {
		return nDesc;
	}

	public void setnDesc(String nDesc) {
		this.nDesc = nDesc;
	}

	public String getnUrl() {
		return nUrl;
	}

	public void setnUrl(String nUrl) {
		this.nUrl = nUrl;
	}

	public String getnBtnConfirm() {
		return nBtnConfirm;
	}

	public void setnBtnConfirm(String nBtnConfirm) {
		this.nBtnConfirm = nBtnConfirm;
	}

	public String getnBtnCancel() {
		return nBtnCancel;
	}

	public void setnBtnCancel(String nBtnCancel) {
		this.nBtnCancel = nBtnCancel;
	}

	public String getnThemeColor() {
		return nThemeColor;
	}

	public void setnThemeColor(String nThemeColor) {
		this.nThemeColor = nThemeColor;
	}

	public String getnFontcolor() {
		return nFontcolor;
	}

	public void setnFontcolor(String nFontcolor) {
		this.nFontcolor = nFontcolor;
	}
	
}
