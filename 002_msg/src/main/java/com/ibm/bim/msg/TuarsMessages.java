/*
 * Supplies the default text for the Tuars server and SSL setup messages as a Java resource bundle
 * keyed by short identifiers. A ResourceBundle lookup by base name finds this class, reads its
 * table once, and then serves each string by key. The English subclass adds nothing, so
 * English-locale requests end up with this same table. Most values begin with a BIMT message code,
 * and several carry numbered slots such as {0} and {1} that the caller fills in before showing the
 * text.
 */
package com.ibm.bim.msg;

import java.util.ListResourceBundle;

/**
 * Extending ListResourceBundle leaves key lookup and key enumeration to the base class, so this
 * class only has to hand over its table of pairs.
 */
public class TuarsMessages extends ListResourceBundle 
{
    /**
     * Returns the shared static table itself, not a copy. The base class reads it into its own map
     * the first time any key is requested, and a null key or value in any row would raise a
     * NullPointerException at that point.
     */
    public Object[][] getContents()
    {
	return contents;
    }
    /**
     * Each row holds a key followed by its text, and rows are found by key, so their order does
     * not matter. Two rows hold the bare option flags -client and -server rather than messages,
     * and unlike the other rows they carry no BIMT code. These flags match the options spelled out
     * in the SSLConfig usage text further down.
     */
    static final Object[][] contents = {
	{"TuarsVersionInfo",            		"BIMT0000I TuarsJServer Build Level: {0}"}, 
	{"GetLocalHostError", 				"BIMT0001E Unable to get the local host name."},
	{"CreateServerSocketError", 		"BIMT0002E Unable to create a server socket.\n"},
	{"CreateSocketError", 				"BIMT0003E Unable to create a socket.\n"},
	{"CreateSocketError2", 			"BIMT0004E Unable to create a socket for host {0} at port {1}.\n"},
	{"ReadyToListenInfo", 				"BIMT0005I The TuarsJServer is ready to receive requests."},    
	{"SocketAcceptError", 				"BIMT0006E Unable to acccpt socket connections."},
	{"SocketIOError",					"BIMT0007E Unable to get Input/Output stream for the socket."},
	{"EmptyMsgError",					"BIMT0008E Received an empty request/response message."},
	{"EmptyJMsgError",				"BIMT0009E Received an empty response from TuarsJServer. Please ensure that the SSL configuration settings are consistent between the TID Servlet and the TuarsJServer."},
	{"TuarsJCommError",				"BIMT0010E Unable to communicate with the TuarsJServer. Please ensure that the server is running and the SSL configuration settings are consistent between the TID Servlet and the TuarsJServer."},
	{"TuarsCommError",				"BIMT0011E Unable to communicate with the Tuars client."},
	{"TuarsCCommError",				"BIMT0012E The User Administration Request Server is not responding. It may be busy processing requests or it may not be running."},
	{"SocketCloseError",				"BIMT0013W Error in closing socket."},
	{"NullSendDataError",				"BIMT0014E The data to be sent is empty."},
	{"ReceiveDataError",				"BIMT0015E Error in receiving data"},
	{"DataFormatError",				"BIMT0016E Length of the data is expected"},
	{"SSLHandShakeError",				"BIMT0017E SSL handshake failed"},
	{"SSLInitError", 				"BIMT0018E Unable to initialize SSL connection. Please check the values for the keys, TuarsSslKeyFile and TuarsSslKeyPwd, in the configuration file."},
	{"NullSslKeyFilePwdError", 			"BIMT0019E SSL keystore password is null"},
	{"KeyStoreOpenError", 				"BIMT0020E Unable to open the KeyStore, {0}. Please check the value for key, TuarsSslKeyFile, in the configuration file."},
	{"ResponseParseError", 					"BIMT0021E Error in parsing the response."},
	{"InvalidParamError", 					"BIMT0022E Invalid parameter received."},
	{"NoOrInvalidParamError", 					"BIMT0023E ERROR: None or invalid value is specified for the key, {0}, in the configuration file."},
	{"XmlParserCreateError", 					"BIMT0024E Error in creating the XML parser."},
	{"TuarsJServerUsageError", 					"BIMT0025I \nUsage: com.ibm.bim.tuars.server.TuarsJServer <logfile directory> <port number of the Tuars c daemon> <port number for this daemon to listen> <enabled|disabled> [<keyfile> <ssl password file>]"},
	{"SSLConfigInternalError", 					"BIMT0026W An internal error has occurred.  The detailed error information follows: {0}"},
	{"SSLConfigError", 					"BIMT0027E An  error has occurred."},
	{"SSLConfigOneCertError", 					"BIMT0028E Must have one personal certificate entry in the KeyStore."},
	{"SSLConfigInClient", 					"-client"},//Don't modify this message
	{"SSLConfigInServer", 					"-server"},//Don't modify this message
	{"SSLConfigDiffKSError", 					"BIMT0029E The client KeyStore name and the server KeyStore name must be different"},
	{"StoreKeyCertInfo", 					"BIMT0030I Storing the key and cert to the keystore"},
	{"AddClientKeyInfo", 					"BIMT0031I Adding client key entry:"},
	{"AddServerKeyInfo", 					"BIMT0032I Adding server key entry:"},
	{"CreateCertInfo", 					"BIMT0033I Creating certificate"},
	{"SignCertInfo", 					"BIMT0034I Signing the certificate."},
	{"SSLConfigUsageError", 					"BIMT0035I \nusage: com.ibm.bim.tuars.server.SSLConfig <logfile directory> <options> serverFileName serverPassword\n\nwhere options must include one of the following:\n\n     -client clientName clientFileName clientPassword\n     -server [serverName]"},    
	{"SSLPwdFileOpenError", 			"BIMT0036E Unable to open the file containing the SSL password."},
	{"SSLPwdEmptyError", 				"BIMT0037E Unable to get the SSL password from the password file"},
	{"SSLPwdFileDeleteError", 			"BIMT0038W Unable to delete the file containing the SSL password"},
    };
}
