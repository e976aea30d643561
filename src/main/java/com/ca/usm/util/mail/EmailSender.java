package com.ca.usm.util.mail;

import com.ca.usm.common.Configuration;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is singleton class holds responsible for sending email messages to email server.
 */
public class EmailSender{
	/**
	 * Private logger instance
	 */
	private static final Log log = LogFactory.getLog(EmailSender.class); 
	
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final EmailSender INSTANCE = new EmailSender();
   
    /**
     * Protected rather than private, so subclasses can override the protected session and
     * configuration lookups.
     */
    protected EmailSender(){}
    
    /**
     * Returns an instance of this class
     * @return EmailSender instance
     */
    public static EmailSender getInstance() {
        return INSTANCE;
    }

    /**
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        // Refused so the singleton cannot be duplicated through clone.
        throw new CloneNotSupportedException();
    }

    /**
     * Sends a given email message to the email server.
     * @param msg EmailMessage instance
     * @throws Exception if an exception occurs sending the email
     */
    public void sendEmail(EmailMessage msg) throws Exception{
        sendEmail(msg,false);
    }

    /**
     * Sends a given email message to an email server.
     * 
     * @param msg EmailMessage instance
     * @param debug boolean debug indicator
     * @throws Exception if an error occurs sending the email
     */
    public void sendEmail(EmailMessage msg, boolean debug) throws Exception{
        
		Session session = getSession(debug);		
        MimeMessage mimeMsg = new MimeMessage(session);
        // This sets recipients, sender, subject and content first. If the logo branch below runs,
        // its multipart replaces the body, wrapped the same way with the logo URL swapped; the
        // attachments stay.
        createMimeMessage(msg,mimeMsg);
        // embed the header logo in the message instead of linking it from the server
        if (msg.getBody().indexOf("header_logo.png")>0)
        {
	        // A match at index 0 is not counted. "related" lets the HTML part refer to the image
	        // part by Content-ID.
	        MimeMultipart multipart = new MimeMultipart("related");
	        BodyPart messageBodyPart = new MimeBodyPart();
	        String html,logoPath = "";
	
	        logoPath = "/FileStore/themes/common/images/logo/header_logo.png";
	        URL url = Util.getServerURLInformation();
	        String viewURL = url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+"/usm"+logoPath;
	        // This cid must equal the Content-ID set below, minus its angle brackets.
	        html = msg.getBody().replaceAll(viewURL, "cid:header_logo_image");
	
	        // The HTML part is added first, so it is the root of the related multipart.
	        messageBodyPart.setContent(msg.getMimeType().startsWith("text/html") ? wrapInHTML(msg.getSubject(), html) : html,msg.getMimeType());
	        multipart.addBodyPart(messageBodyPart);
	        
	        messageBodyPart = new MimeBodyPart();
	        String location = "";
	        // This is the file system copy of the image served at logoPath. The root path is
	        // joined directly, so it must end with a separator.
	        location = Util.getFileStoreRootPath() +  "themes" + File.separator + 
	        		"common" + File.separator + "images" + File.separator + "logo" +
	        		File.separator + "header_logo.png";
	        DataSource	fds = new FileDataSource(location);
	        messageBodyPart.setDataHandler(new DataHandler(fds));
	        // The header value needs angle brackets; the cid: reference in the HTML leaves them
	        // out.
	        messageBodyPart.addHeader("Content-ID", "<header_logo_image>");
	        messageBodyPart.addHeader("Content-Location", "CID:123");
	        multipart.addBodyPart(messageBodyPart);
	       
	        if (msg.getAttachments().length == 0)
	        	mimeMsg.setContent(multipart);
	        else
	        	((MimeMultipart) mimeMsg.getContent()).getBodyPart(0).setContent(multipart);
        }
        // Sends through the session the message was built with, which comes from getSession.
        Transport.send(mimeMsg);
    }
    
    /**
     * Tests email server connectivity by sending a test message to the default from address.
     *
     * @return true when the test message was sent; send failures are thrown as MessagingException
     */
	public boolean testConnection() throws MessagingException, IOException{
		// The default from address is used as both sender and recipient of the test message.
		String defaultAddress = Configuration.getConfigurationValue("mailserver", DEFAULT_FROM_ADDRESS);
		if (Util.isEmpty(defaultAddress)){
			throw new MessagingException("Default from address not specified. Please specify a default from address to test email server connection");
		}
		
		EmailMessage testMsg = new EmailMessage();
		testMsg.setTo(new String[]{defaultAddress});
		testMsg.setFrom(defaultAddress);
		testMsg.setBody("Test Message");
		testMsg.setSubject("Mail Server Connection Test");
		try{
			sendEmail(testMsg,false);
		}catch(UnsupportedEncodingException e){
			throw new MessagingException("Error while testing mail server connection",e);
		}catch (Exception e) {
			// Other failures are reported too. This includes the UnknownHostException from
			// getSession and address errors.
			throw new MessagingException("Error while testing mail server connection",e);
		}
		return true;
    }
    
    /**
     * Instantiates a Session to use for sending email to email server. Sets up the authentication for the session.
	 *
     * @param debug debug flag
     * @return a Session object
     * @throws UnknownHostException
     */
    protected Session getSession(boolean debug) throws UnknownHostException {
    	log.debug("Initializing Mail Session");
        // A host is mandatory; a missing or empty value stops before any session is built.
        String host = getMailConfigValue(HOST), login, pwd;
            
        if (Util.isEmpty(host)){
			throw new UnknownHostException("No mail server is configured");
		}
		login = getMailConfigValue(MAIL_LOGIN);
		// Missing credentials become empty strings, so the authenticator never holds null and the
		// length check below works.
		if (login == null)  {
		    login = "";
		}
		pwd   = getMailConfigValue(MAIL_PASSWORD);
		if (pwd   == null)  {
		    pwd   = "";
		}
		String portNum = getMailConfigValue(PORT);
		// -1 means no port property is set, and JavaMail falls back to its default SMTP port. A
		// missing or non-numeric value such as "abc" also gives -1.
		int port = -1;
		try{
			port = Integer.parseInt(portNum);
		}catch(NumberFormatException e){
			port = -1;
		}
		Authenticator authenticator = new EmailServerAuthenticator(login, pwd);
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		// With sendpartial, the message still goes to valid recipients when the server rejects
		// some addresses.
		props.put("mail.smtp.sendpartial", "true");
		// SMTP auth is enabled only for a non-empty login; a password without a login is ignored.
		if (login.length() > 0) {
			props.put("mail.smtp.user", login);
			props.put("mail.smtp.auth", "true");
		}
		
        if (port >= 0){
			// The original string is stored, not the parsed int; "0" passes this check.
			props.put("mail.smtp.port", portNum);
		}
		return getMailSession(props, authenticator, debug);
    }
    
    /**
     * Gets a Session object initialized with the specified properties
     * @param properties
     * @param authenticator
     * @param debug
     * @return Session object
     */
    protected Session getMailSession(Properties properties, Authenticator authenticator, boolean debug){
    	// getInstance returns a new session each call, so each send picks up the current
    	// configuration.
    	Session session = Session.getInstance(properties, authenticator);
        session.setDebug(debug);
        return session;
    }
    
    
    /**
     * Returns the specified email configuration value.
     * @param configName config name that is being requested
     * @return mail configuration parameter
     */
    protected String getMailConfigValue(String configName){
		// All mail settings are read from the "mailserver" configuration section.
		return Configuration.getConfigurationValue("mailserver", configName);
    }
    
    /**
     * Initializes the MimeMessage with the EmailMessage parameters.
     * @param email email message 
     * @param mimeMsg MimeMessage to initialize
     * @throws AddressException
	 * @throws MessagingException 
	 * @throws UnsupportedEncodingException 
     */
    protected void createMimeMessage(EmailMessage email, MimeMessage mimeMsg) throws AddressException, MessagingException, UnsupportedEncodingException{
    	log.debug("Creating Mail Message");
        
        //Add a Recipient
        addRecipients(mimeMsg, email.getTo(), Message.RecipientType.TO);
        addRecipients(mimeMsg, email.getCc(), Message.RecipientType.CC);
        addRecipients(mimeMsg, email.getBcc(), Message.RecipientType.BCC);

		//Sender (From)
		if (Util.isEmpty(email.getFrom())){
			// Falls back to the configured default sender; if both are empty, no message is built.
			String from = Configuration.getConfigurationValue("mailserver", DEFAULT_FROM_ADDRESS);
			if (Util.isEmpty(from))
					throw new AddressException("From email address is null... ");
			mimeMsg.setFrom(new InternetAddress(from, email.getFromName()));
		}else{
			mimeMsg.setFrom(new InternetAddress(email.getFrom(), email.getFromName()));
		}
        
        //Content of the message
		setMessageContent(mimeMsg, email);
        
        //Subject (optional)
        mimeMsg.setSubject(email.getSubject());
        
        //Time of the transaction
        mimeMsg.setSentDate(Calendar.getInstance().getTime());
    }

    /**
     * Sets the MimeMessage's content based on the EmailMessage.
     * @param mimeMsg MimeMessage to be modified
     * @param email EmailMessage content parameters
     * @throws MessagingException
     */
	private void setMessageContent(MimeMessage mimeMsg, EmailMessage email) throws MessagingException{
		String bodyPart = email.getBody();

		// The mime type must be non-null. Any text/html body is wrapped, unless it already starts
		// with <html>.
		if(email.getMimeType().startsWith("text/html")){
			bodyPart = wrapInHTML(email.getSubject(), email.getBody());
		}
		
		// The attachments array must be non-null; an empty array gives a single-part message.
		Attachment[] attachments = email.getAttachments();
		
		if(attachments.length == 0){
			// no attachments case
			mimeMsg.setContent(bodyPart, email.getMimeType());
		}else{
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			// The body goes first, as an inline part, followed by one part per attachment.
			mimeBodyPart.setDisposition(MimeBodyPart.INLINE);
			mimeBodyPart.setContent(bodyPart, email.getMimeType());
		
			MimeMultipart mimeMultiPart = new MimeMultipart();
			mimeMultiPart.addBodyPart(mimeBodyPart);
			
			for (Attachment attachment : attachments) {
				File file = attachment.getFile();
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setFileName(file.getName());
				attachmentPart.setDisposition(MimeBodyPart.ATTACHMENT);
				// With no description, the file name is used.
				attachmentPart.setDescription(attachment.getDescription() == null ? file.getName() : attachment.getDescription());
				attachmentPart.setDataHandler(new DataHandler(new FileDataSource(file)));
				mimeMultiPart.addBodyPart(attachmentPart);
			}
			mimeMsg.setContent(mimeMultiPart);
		}

	}
	
	/**
	 * Adds the specified recipients of the message to the MimeMessage
	 * @param msg message to send
	 * @param recipients recipients to add
	 * @param type RecipientType  of the recipients
	 * @throws AddressException
	 * @throws MessagingException
	 */
	private void addRecipients(Message msg, String[] recipients, Message.RecipientType type) throws AddressException, MessagingException{
		// The recipients array must be non-null. Blank entries are skipped, and a malformed
		// address throws AddressException.
		for(String emailAddress : recipients){
			if (!Util.isEmpty(emailAddress)){
	            InternetAddress to = new InternetAddress(emailAddress);
	            msg.addRecipient(type, to);
			}
		}
	}
    
	/**
	 * Wraps the message in HTML
	 * @param title email title
	 * @param plainText message 
	 * @return String email with html markup
	 */
	private String wrapInHTML(String title, String plainText){
		// The check ignores case but not leading whitespace, so " <html>" is still wrapped.
		if (plainText.toLowerCase().startsWith("<html>"))
			return plainText;
		StringBuffer sb = new StringBuffer();
		sb.append("<HTML><HEAD><TITLE>");
		sb.append(title);
		sb.append("</TITLE></HEAD><BODY>");
		sb.append(plainText);
		sb.append("</BODY></HTML>");
		return sb.toString();
	}
	
	/**
	 * Email configuration parameters
	 */
    private static final String HOST       = "host_name";
    private static final String MAIL_LOGIN = "mail_login";
    private static final String PORT       = "port_no";
    private static final String MAIL_PASSWORD = "mail_password";
    private static final String DEFAULT_FROM_ADDRESS = "default_from_address";
}
