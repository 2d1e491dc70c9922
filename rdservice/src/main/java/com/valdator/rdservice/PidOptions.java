/*
 * Parses a PidOptions XML request into capture settings, checks them and returns a status code
 * that callers test before using the getters. parseXml visits every element in document order.
 * Opts attributes set counts, types, timeouts, passwords, OTP, environment, wadh and finger
 * positions. Param attributes can set the passwords, CustOpts Param name/value pairs go into
 * custOpts, and a Demo element is kept as serialized XML. It then checks required values and
 * ranges and clamps the timeouts and page count. The getters return the stored fields, so they
 * hold defaults until parseXml runs. A second call adds to posh and custOpts rather than replacing
 * them.
 */
package com.valdator.rdservice;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PidOptions{
	private String pidOptVersion="1.0";
	private int timeout=10000;
	private int fCount=0;
	private int fType=0;
	private int iCount=0;
	private int iType=0;
	private int pCount=0;
	private int pType=0;
	private int format=-1;
	private int pTimeout = 20000;
	private int pgCount = 2;	
	private String pidVer = null;
	private String otp = null;
	private String pass = null;
	private String newpass = null;
	private String wadh = "";
	private String env = null;
	private ArrayList <String> posh = new ArrayList<String>(); 
	private String demo_xml = null;
	/**
	 * Custom options from CustOpts. A repeated name keeps its last value.
	 */
	Properties custOpts=new Properties();
	Document doc = null;
	public PidOptions(){

	}
	public int parseXml(String inPidOpt){
		// the request as logged, without its OTP and passwords
		System.out.println(String.valueOf(inPidOpt).replaceAll("\\b(otp|pass|newpass)\\s*=\\s*(\"[^\"]*\"|'[^']*')", "$1=\"***\""));
		int retVal = 100; //Invalid PidOptions XML format
		try{
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try{
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ex){
			}
			// Any parse failure throws into the outer catch, which returns 100.
			doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(inPidOpt)));
			// '*' lists every element in document order, nested ones included, so Param elements
			// inside CustOpts also appear later in nl.
			NodeList nl = doc.getElementsByTagName("*");
			
			for(int j=0;j<nl.getLength();j++){
				Node n = nl.item(j);
				if(n.getNodeType() == Node.ELEMENT_NODE){
					
					if(n.getNodeName().equals("CustOpts")){
						NodeList children = n.getChildNodes();
						for(int k=0;k<children.getLength();k++){
							Node child = children.item(k);
							String key = null,val=null;
							if(child.getNodeName().equals("Param")){
								// Moves the outer index past this Param so the Param branch below
								// does not handle it again. This relies on those Params coming
								// right after CustOpts in nl.
								j++;
								NamedNodeMap paramAttrs = child.getAttributes();
								for(int l=0;l<paramAttrs.getLength();l++){
									Node attr = paramAttrs.item(l);
									if(attr.getNodeName().equals("name")) key = attr.getNodeValue();
									if(attr.getNodeName().equals("value")) val = attr.getNodeValue();
								}
								if(key != null && val != null){
									custOpts.put(key, val);
								}
							}
							
						}
					} else {
						if(n.getNodeName().equals("Demo")){
							DevFunctions.appendLog("Got Demo Element\n");
							StringWriter writer = new StringWriter();
							try{
								Transformer transformer = TransformerFactory.newInstance().newTransformer();
								transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
								transformer.transform(new DOMSource(n), new StreamResult(writer));
							} catch (TransformerException ex){
								DevFunctions.appendLog("nodeToString Transformer Exception");
							}
							// demo_xml is set even if the transform failed, from whatever the
							// writer had received.
							demo_xml = writer.toString();
						}
						NamedNodeMap attrs=n.getAttributes();
						for (int k=0;k<attrs.getLength();k++){
							Node attr=attrs.item(k);
							if(n.getNodeName().equals("PidOptions")&&attr.getNodeName().equals("ver")){
								pidOptVersion=attr.getNodeValue();
							}else if (n.getNodeName().equals("Opts")){
								if(attr.getNodeName().equals("fCount")){
									// A non-numeric value is ignored and the field keeps its
									// default. For format the default is -1, which later gives
									// 100.
									try{fCount=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								} else if(attr.getNodeName().equals("fType")){
									try{fType=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("iCount")) {
									try{iCount=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("iType")){
									try{iType=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("pCount")) {
									try{pCount=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("pType")){
									try{pType=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("format")){
									try{format=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("pidVer")){
									pidVer = attr.getNodeValue();
								}else if(attr.getNodeName().equals("pass")){
									pass = attr.getNodeValue();
								}else if(attr.getNodeName().equals("newpass")){
									newpass = attr.getNodeValue();
								}else if(attr.getNodeName().equals("timeout")){
									try{timeout=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("pTimeout")) {
									try{pTimeout=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("pgCount")){
									try{pgCount=Integer.parseInt(attr.getNodeValue());}catch (NumberFormatException e){}
								}else if(attr.getNodeName().equals("otp")){
									otp = attr.getNodeValue();
								}else if(attr.getNodeName().equals("env")){
									env = attr.getNodeValue();
								}else if(attr.getNodeName().equals("wadh")){
									wadh=attr.getNodeValue();
								}else if(attr.getNodeName().equals("posh")){
									// A comma list such as 'LEFT_INDEX,RIGHT_INDEX' adds one entry
									// per finger. StringTokenizer skips empty tokens.
									String fingers = attr.getNodeValue();
									StringTokenizer tok = new StringTokenizer(fingers, ",");
									while(tok.hasMoreTokens()) 
										posh.add(tok.nextToken());
								}
							}else if(n.getNodeName().equals("Param")){
									if(attr.getNodeName().equals("pass")){
										pass = attr.getNodeValue();
									}else if(attr.getNodeName().equals("newpass")){
										newpass = attr.getNodeValue();
									}
							}
						}
					}
				}
				
			}
			// Status codes are 100 for a missing format or pidVer, and 120 for an fCount out of
			// range or too high for the type. 150 means pidVer is not 2.0, and 170 means a type-2
			// request for two fingers names fewer than two positions. 0 means valid.
			if(format == -1 || pidVer == null) return 100;
			if ( fCount < 0 || fCount > 10) return 120;
			if ( !pidVer.equals("2.0") ) return 150;
				
			if( fType == 0 || fType == 1 || fType == 2){
				if(fType == 2 && fCount > 2) return 120;
				// E.g. fType=2, fCount=2 and posh='LEFT_INDEX' give one position, so 170 is
				// returned.
				if(fType == 2 && fCount == 2 && posh.size() < 2) return 170;
				if(fType == 1 && fCount > 2) return 120;
				// Out-of-range values are clamped, not rejected: pgCount 5 becomes 2, and a
				// pTimeout or timeout of 45000 becomes 30000.
				if ( pgCount < 1 ) pgCount = 1;
				if ( pgCount > 2 ) pgCount = 2;
				if ( pTimeout > 30000 ) pTimeout = 30000;
				if(timeout > 30000) timeout = 30000;
				
			} else {
				// Any fType other than 0, 1 or 2 gives 100.
				return 100;
			}
			return 0;
			
		}catch (Exception e) {
			System.out.println(e);
		}
		return retVal;
	}
	
			
	public String getCustOpts(String key){
		return custOpts.getProperty(key);
	}
	public int getTimeout(){
		return timeout;		
	}	
	
	
	public int getpTimeout(){
		return pTimeout;
	}
	
	public int getpgCount(){
		return pgCount;
	}
	public int getfCount(){
		return fCount;
	}
	public int getfType(){
		return fType;
	}
	
	public int getFormat(){
		return format;
	}

	public String getPidVer(){
		return pidVer;
	}
	
	public String getOtp() {
		return otp;
	}
	
	public String getWadh(){
		return wadh;
	}
	
	public String getDemoXml(){
		return demo_xml;
	}
	public String getEnvPid(){
		return env;
	}
	
	public String getPass(){
		return pass;
	}
	
	public String getnewPass(){
		return newpass;
	}


	public String[] getPosh(){
		// Always returns fCount entries, padded with 'UNKNOWN'. fCount 3 with posh [LEFT_INDEX]
		// gives [LEFT_INDEX, UNKNOWN, UNKNOWN], and positions beyond fCount are dropped.
		String[] ansArr = new String[fCount];
		for(int i=0; i<fCount;i++) ansArr[i] = "UNKNOWN";
		for(int i=0; i < Math.min(fCount, posh.size()); i++) ansArr[i] = posh.get(i);
		return ansArr;
	}
	public static void main (String[]arg){
	}
	
	
	
}
