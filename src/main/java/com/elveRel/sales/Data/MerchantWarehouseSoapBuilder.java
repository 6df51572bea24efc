/*
 * Builds SOAP request text for credit card calls to a remote payment web service: swiped sales,
 * keyed sales, voids and refunds. Each constructor fills the fields for one kind of call and calls
 * populateUserInfo to load merchant credentials, the service host and the register number from
 * DBOptions. The caller then picks the matching build method and reads the path, content type and
 * SOAPAction string from the getters to send the post. Build methods only read fields, so an
 * instance can be built from more than once. A field the chosen constructor never set is written
 * as the text "null".
 */
package com.elveRel.sales.Data;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MerchantWarehouseSoapBuilder 
{
	//This class is for credit cards, the data is built up into the SOAP body and headers for an HTTP post to the server, passing the credit card info. 
	//Various constructors are used for keyed/swiped transactions, voids and refunds. 
	
	//Swiped Transactions
		private String encryptedCardData1 = null;
		/**
		 * These and encryptedCardData1 are set only by the swiped constructor and written by
		 * buildSoap into encryptedTrack1, encryptedTrack2 and ksn; encryptedTrack3 is always sent
		 * empty.
		 */
		private String encryptedCardData2 = null;
		private String ksn = null;
	
	//Keyed Transactions
		private String cardHolder ;
		/**
		 * The card fields come only from the keyed constructor, and they are the only values
		 * passed through escapeXml before going into the XML.
		 */
		private String cardAddress ; 
		private String cardZip ;
		private String cardCCV ;
		private String cardExp ;
		private String cardNumber;
	
	//Headers
		private String username = null;
		/**
		 * These are filled by populateUserInfo in every constructor except the no-argument one,
		 * which leaves them null.
		 */
		private String merchantSiteID = null;
		private String merchantKey = null;
		private String merchantServiceUrl = null;
		/**
		 * This is kept as text so it can be appended directly; only the keyed constructor can
		 * switch it to "true".
		 */
		private String forceDuplicate = "false";
		/**
		 * Holds the amount already formatted as text: Double.toString for sales and two-place
		 * BigDecimal text for refunds.
		 */
		private String amount = null;
		/**
		 * Every non-default constructor copies invoiceNumber into this, so both elements carry the
		 * same value.
		 */
		private String merchantTransactionID = null;
		private String registerNumber = null;
		private String invoiceNumber = null;
	
	// Values for the http post headers
		private String PostData ="/Merchantware/ws/RetailTransaction/v4/CreditIDTechEnhanced.asmx"; 
		/**
		 * The path in PostData is also written literally in buildHeader, so changing one does not
		 * change the other.
		 */
		private String ContentType = "text/xml; charset=utf-8";
		/**
		 * Each action URI is wrapped in literal double quotes, ready for a quoted SOAPAction
		 * header. Each one matches the element name its builder writes inside soap:Body.
		 */
		private String SOAPActionKeyed= "\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/SaleKeyed\"";
		private String SoapActionSwiped = "\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/Sale\"";
		private String SoapActionVoid = "\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/Void\"";
		private String SoapActionRefund = "\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/Refund\"";
		/**
		 * Set only by the void and refund constructors.
		 */
		private String token = null;
		
		
		/**
		 * populateUserInfo is not called here, so every field except the defaults stays null and
		 * any build method writes "null" for the credentials and host.
		 */
		public MerchantWarehouseSoapBuilder(){}
		
		/**
		 * No amount is taken, so amount stays null. buildVoidSoap writes only the token and the
		 * transaction id, not the invoice number.
		 */
		public MerchantWarehouseSoapBuilder(String token, String invoiceNumber)	// For obtaining void information
		{
			populateUserInfo();
			this.invoiceNumber=invoiceNumber;
			merchantTransactionID= invoiceNumber;
			this.token = token;						
		}
		
		/**
		 * The token and the formatted amount end up in the Refund body as token and
		 * overrideAmount.
		 */
		public MerchantWarehouseSoapBuilder(String token, String invoiceNumber, double amount)	// For obtaining refund information
		{
			populateUserInfo();
			// The amount is sent as plain decimal text with two places, for example 10 becomes
			// "10.00" and 12.5 becomes "12.50".
			this.amount=BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
			this.invoiceNumber=invoiceNumber;
			merchantTransactionID= invoiceNumber;
			this.token = token;						
		}
		
		/**
		 * Card values are stored exactly as given, with no trimming or checks. When forcedup is
		 * false, forceDuplicate keeps its default "false".
		 */
		public MerchantWarehouseSoapBuilder(String invoiceNumber, String cardHolder, String cardNumber, String cardExp, String cardCCV, String cardAddress, String cardZip, boolean forcedup, double amount)
		{
			this.cardHolder=cardHolder;
			this.cardNumber=cardNumber;
			this.cardExp=cardExp;
			this.cardCCV=cardCCV ;
			this.cardAddress=cardAddress ; 
			this.cardZip=cardZip ;
			
			
			populateUserInfo();
			
			
			// Double.toString gives "10.0" for 10 and "12.5" for 12.5, unlike the two-place refund
			// text.
			this.amount= Double.toString(amount);
			this.invoiceNumber=invoiceNumber;
			merchantTransactionID= invoiceNumber;
			
			if(forcedup)
				this.forceDuplicate = "true";
		}		
		
		/**
		 * The encrypted track data and key serial number are kept as opaque strings and copied
		 * into buildSoap's output unchanged.
		 */
		public MerchantWarehouseSoapBuilder (String invoiceNumber, double amount, String encryptedCardData1, String encryptedCardData2, String ksn  )
		{
			
			this.encryptedCardData1 = encryptedCardData1;
			this.encryptedCardData2 = encryptedCardData2; 
			this.ksn = ksn;
			
			populateUserInfo();
			
			this.amount= Double.toString(amount);
			this.invoiceNumber=invoiceNumber;
			merchantTransactionID= invoiceNumber;
			
			// Setting the flag explicitly means swiped sales never send a forced duplicate.
			this.forceDuplicate = "false";

		}
		
		/**
		 * Fetches DBOptions.options() once for each of the five values it reads. It touches only
		 * these fields, so its order relative to the constructors' own assignments does not
		 * matter.
		 */
		private void populateUserInfo()
		{
			username = DBOptions.options().getMWName(); 
			merchantSiteID = DBOptions.options().getMWSiteID();
			merchantKey = DBOptions.options().getMWKey();
			merchantServiceUrl = DBOptions.options().getMWServiceURL();
			
			registerNumber = DBOptions.options().getRegisterNumber();
			
		}
		
		// Escapes XML markup characters in user entered values; null stays null
		private static String escapeXml(String value)
		{
			if(value == null)
				return null;
			// The ampersand must be replaced first. Otherwise the "&" added by "&lt;" and "&gt;"
			// would be escaped again, turning "<" into "&amp;lt;". Quotes are left alone because
			// values only go into element text, never attributes.
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		
		/**
		 * Writes the swiped Sale request as SOAP 1.1 with one element per line, and entryMode is
		 * fixed to MAGNETICSTRIPE. None of these values go through escapeXml, so XML markup
		 * characters in them reach the output as they are.
		 */
		public StringBuilder buildSoap()
		{
			StringBuilder soap = new StringBuilder();

			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			soap.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
			soap.append("<soap:Body>\n");
			soap.append("<Sale xmlns=\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/\">\n");
			
			soap.append("<merchantName>" + username + "</merchantName>\n");
			soap.append("<merchantSiteId>" + merchantSiteID + "</merchantSiteId>\n");
			soap.append("<merchantKey>" + merchantKey + "</merchantKey>\n");
			soap.append("<invoiceNumber>" + invoiceNumber + "</invoiceNumber>\n" );
			soap.append("<amount>" + amount + "</amount>\n");
			soap.append("<encryptedTrack1>" + encryptedCardData1 + "</encryptedTrack1>\n" );
			soap.append("<encryptedTrack2>" + encryptedCardData2 + "</encryptedTrack2>\n" );
			soap.append("<encryptedTrack3></encryptedTrack3>\n" );
			soap.append("<ksn>" + ksn + "</ksn>\n"  );
			soap.append("<forceDuplicate>" + forceDuplicate + "</forceDuplicate>\n");
			soap.append("<registerNumber>" + registerNumber + "</registerNumber>\n");
			soap.append("<merchantTransactionId>" + merchantTransactionID + "</merchantTransactionId>\n");
			soap.append("<entryMode>MAGNETICSTRIPE</entryMode>\n" );

			soap.append("</Sale>\n");
			soap.append("</soap:Body>\n");
			soap.append("</soap:Envelope>\n");
			
			return soap;
		}
		
		
		/**
		 * Builds the request line and headers separated by CRLF, with the host taken from
		 * populateUserInfo. Content-Length is the char count of a fresh buildSoap() result, which
		 * is the swiped Sale body. No SOAPAction header is added here.
		 */
		public StringBuilder buildHeader()
		{
			StringBuilder header = new StringBuilder();
	
			header.append("POST /Merchantware/ws/RetailTransaction/v4/CreditIDTechEnhanced.asmx HTTP/1.1\r\n");
			header.append("Host: " + merchantServiceUrl + "\r\n");
			header.append("Content-Type: text/xml; charset=utf-8\r\n");
			header.append("Content-Length: " + buildSoap().length() + "\r");
			
			return header;
			
		}
		
		/**
		 * Writes the same SaleKeyed fields as buildKeyedSoap, but inside a SOAP 1.2 envelope
		 * (soap12 prefix and 2003/05 namespace) and with no line breaks at all.
		 */
		public StringBuilder DummyKeyedSoap12()
		{
			StringBuilder soap = new StringBuilder();
			
			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			soap.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			soap.append("<soap12:Body>");
			soap.append("<SaleKeyed xmlns=\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/\">");
			soap.append("<merchantName>" + username + "</merchantName>");
			soap.append("<merchantSiteId>" + merchantSiteID + "</merchantSiteId>");
			soap.append("<merchantKey>" + merchantKey + "</merchantKey>");
			soap.append("<invoiceNumber>" + invoiceNumber + "</invoiceNumber>" );
			soap.append("<amount>" + amount + "</amount>" );
			soap.append("<cardNumber>" + escapeXml(cardNumber) + "</cardNumber>" );
			soap.append("<expirationDate>" + escapeXml(cardExp) + "</expirationDate>" );
			soap.append("<cardholder>" + escapeXml(cardHolder) + "</cardholder>" );
			soap.append("<avsStreetAddress>" + escapeXml(cardAddress) + "</avsStreetAddress>" );
			soap.append("<avsStreetZipCode>" + escapeXml(cardZip) + "</avsStreetZipCode>" );
			soap.append("<cardSecurityCode>" + escapeXml(cardCCV) + "</cardSecurityCode>" );
			soap.append("<forceDuplicate>" + forceDuplicate + "</forceDuplicate>" );
			soap.append("<registerNumber>" + registerNumber + "</registerNumber>" );
			soap.append("<merchantTransactionId>" + merchantTransactionID + "</merchantTransactionId>");
			soap.append("</SaleKeyed>");
			soap.append("</soap12:Body>");
			soap.append("</soap12:Envelope>");
			
			
			return soap;
		}
		
		/**
		 * Keyed sale in SOAP 1.1, where only the outer tags end with line breaks and the field
		 * elements run together on one line. The six card values pass through escapeXml, and null
		 * ones still come out as "null" through string concatenation.
		 */
		public StringBuilder buildKeyedSoap()
		{
			StringBuilder soap = new StringBuilder();

			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
			soap.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
			soap.append("<soap:Body>\n");
			soap.append("<SaleKeyed xmlns=\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/\">\n"); 
			soap.append("<merchantName>" + username + "</merchantName>");
			soap.append("<merchantSiteId>" + merchantSiteID + "</merchantSiteId>");
			soap.append("<merchantKey>" + merchantKey + "</merchantKey>");
			soap.append("<invoiceNumber>" + invoiceNumber + "</invoiceNumber>" );
			soap.append("<amount>" + amount + "</amount>" );
			soap.append("<cardNumber>" + escapeXml(cardNumber) + "</cardNumber>" );
			soap.append("<expirationDate>" + escapeXml(cardExp) + "</expirationDate>" );
			soap.append("<cardholder>" + escapeXml(cardHolder) + "</cardholder>" );
			soap.append("<avsStreetAddress>" + escapeXml(cardAddress) + "</avsStreetAddress>" );
			soap.append("<avsStreetZipCode>" + escapeXml(cardZip) + "</avsStreetZipCode>" );
			soap.append("<cardSecurityCode>" + escapeXml(cardCCV) + "</cardSecurityCode>" );
			soap.append("<forceDuplicate>" + forceDuplicate + "</forceDuplicate>" );
			soap.append("<registerNumber>" + registerNumber + "</registerNumber>" );
			soap.append("<merchantTransactionId>" + merchantTransactionID + "</merchantTransactionId>");
			soap.append("</SaleKeyed>\n" );
			soap.append("</soap:Body>\n");
			soap.append("</soap:Envelope>\n" );
			
			return soap;
		
			
		}
		
		/**
		 * The Void body carries only the credentials, token, register number and transaction id,
		 * with no amount or invoiceNumber element.
		 */
		public StringBuilder buildVoidSoap()
		{	
			StringBuilder soap = new StringBuilder();

			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
			soap.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
			soap.append("<soap:Body>\n");
			soap.append("<Void xmlns=\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/\">\n"); 
			soap.append("<merchantName>" + username + "</merchantName>");
			soap.append("<merchantSiteId>" + merchantSiteID + "</merchantSiteId>");
			soap.append("<merchantKey>" + merchantKey + "</merchantKey>");
			soap.append("<token>" + token + "</token>" );
			soap.append("<registerNumber>" + registerNumber + "</registerNumber>" );
			soap.append("<merchantTransactionId>" + merchantTransactionID + "</merchantTransactionId>");
			soap.append("</Void>" );
			soap.append("</soap:Body>\n");
			soap.append("</soap:Envelope>\n" );
		
			
			return soap;
		}

		/**
		 * Like the void body, but it also sends invoiceNumber and the two-place amount as
		 * overrideAmount.
		 */
		public StringBuilder buildRefundSoap()	
		{
			StringBuilder soap = new StringBuilder();

			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
			soap.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
			soap.append("<soap:Body>\n");
			soap.append("<Refund xmlns=\"http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/\">\n"); 
			soap.append("<merchantName>" + username + "</merchantName>");
			soap.append("<merchantSiteId>" + merchantSiteID + "</merchantSiteId>");
			soap.append("<merchantKey>" + merchantKey + "</merchantKey>");
			soap.append("<invoiceNumber>" + invoiceNumber + "</invoiceNumber>" );
			soap.append("<token>" + token + "</token>" );
			soap.append("<overrideAmount>" + amount + "</overrideAmount>"  );
			soap.append("<registerNumber>" + registerNumber + "</registerNumber>" );
			soap.append("<merchantTransactionId>" + merchantTransactionID + "</merchantTransactionId>");
			soap.append("</Refund>" );
			soap.append("</soap:Body>\n");
			soap.append("</soap:Envelope>\n" );
		
			
			return soap;
		}
		
		/**
		 * These getters supply the values the caller needs for its HTTP post. getMerchantUrl stays
		 * null until populateUserInfo has run.
		 */
		public String getMerchantUrl(){ return this.merchantServiceUrl; }
		public String getPostUrl(){ return this.PostData; }
		public String getContentType(){ return this.ContentType; }
		public String getActionKeyed(){ return this.SOAPActionKeyed; }
		public String getActionSwiped(){ return this.SoapActionSwiped; }
		public String getRefund(){ return this.SoapActionRefund; }
		public String getVoid(){return this.SoapActionVoid; }
		/**
		 * Returns null or empty input unchanged. Otherwise it takes the text from the first "|" up
		 * to, but not including, the next one, keeping the leading bar: "A|B|C" gives "|B". With
		 * fewer than two bars, one index is -1 and substring throws
		 * StringIndexOutOfBoundsException.
		 */
		private String parseToken(String tokenObtained)
		{
			int start;
			int finish;
			
			String token;
			
			if(tokenObtained == null || tokenObtained.length() <=0)
				return tokenObtained;
			
			start = tokenObtained.indexOf("|");	
			finish = tokenObtained.indexOf("|", start+1);
		
			token = tokenObtained.substring(start, finish);
			
			return token;
		}
		

}
