/*
 * Runs card payment transactions against a terminal host over TCP, either plain or SSL, and can
 * tunnel through an HTTPS proxy. The constructor validates and stores the terminal id, password,
 * host, port and SSL switch. purchase checks the reference, fills a TecsRequest and hands it to
 * sendRequest. sendRequest opens the socket, writes the length-prefixed text from
 * TecsRequest.toMessage, then reads blocks with readResponse and parses each one. It also parses
 * any trailing second message found by extractSecondMessage, and stops at an empty block or a
 * final response code.
 */
package payment.tecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.database.DBManager;
import app.dispatch2.PaymentException;
import app.settings3.Conversions;
import logging.Logger2;
import payment.terminal.TransactionBase;
import payment.terminal.TransactionException;
import payment.terminal.TransactionResult;
import payment.terminal.TransactionType;

/**
 * Client for the TECS ECR protocol over a plain or SSL socket.
 */
public final class TecsClient extends TransactionBase {

    public TecsClient(final String terminalId, final String sPassword, final String sCardHolderName,
					  final int iPort, final boolean testMode) {
    	// Most of the defaults assigned in the next lines are overwritten by the constructor
    	// arguments below; the logger and the socket factory keep these values.
    	logger = DBManager.getOrCreateLogger();
    	sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    	timeoutSeconds = 180000;
    	cardholderName = "127.0.0.1";
    	this.port = 9900;
    	transactionId = "";
    	password = "";
    	this.testMode = true;
    	currency = "EUR";
    	language = "EN";
        this.terminalId = terminalId;
        this.password = sPassword;
        this.cardholderName = sCardHolderName;
        this.port = iPort;
        this.testMode = testMode;
        // The value is in milliseconds, as Socket.setSoTimeout expects in sendRequest: 180 * 1000
        // gives a three minute read timeout.
        timeoutSeconds = 180 * 1000;
        language = "DE".toUpperCase();
        currency = "EUR";
        final Logger2 resultLogger = TransactionResult.LOG;
		long testNumber;
		try {
			// A null or non-numeric TID makes parseLong throw, and that is reported as
			// IllegalArgumentException.
			testNumber = Long.parseLong(terminalId);
		} catch (Exception e) {
			logger.error("TID must be a number!");
			throw new IllegalArgumentException("TID must be a number!");
		}
		// The accepted TIDs are the literal 00000000, a number from 3510000 to 3699999, or a
		// number from 88090000 to 99099999. For example, 3600001 passes, while 3700000 lies
		// outside both ranges and is rejected.
		if (!terminalId.equals("00000000")
				&& (testNumber < 351_0000L || testNumber > 369_9999L)
				&& (testNumber < 8809_0000L || testNumber > 9909_9999L)) {
			logger.error("TID must be 7 or 8 digit and matching the hobex requirements, please check!");
			throw new IllegalArgumentException("TID must be 7 or 8 digit and matching the hobex requirements, please check!");
		}
        // Null is rejected and an empty password is accepted. Any other length than 8 is rejected,
        // so a seven-character password throws.
        if (sPassword == null || (0 < sPassword.length() && 8 != sPassword.length())) {
		    logger.error("Password must not be 'null' and exactly 8 characters long!");
		    throw new IllegalArgumentException("Password must not be 'null' and exactly 8 characters long!");
		}

		// mask the first characters of the password for logging
    	String sTmp = "";
		// At most the first five characters become asterisks: "12345678" is logged as "*****678",
		// and a three-character value becomes "***".
		if (null != password && !password.equals("")) {
			for (int i = 0; i < Math.min(5, password.length()); i++) {
				sTmp += "*";
			}
			sTmp += password.substring(Math.min(5, password.length()));
		}

		logger.debug("Initializing TecsClient V" + "1.6.7");
		// The value stored in cardholderName is used as the host everywhere in this class, and the
		// logged SSL flag is the testMode field.
		logger.debug("TID: " + this.terminalId + ", Password: " + sTmp + ", Host: " + cardholderName + ", Port: " + port
				+ ", Timeout: " + timeoutSeconds + ", SSL: " + this.testMode + ", Language: " + language + ", MerchantHeader: " + "{");
    }


    /**
     * Issues a CONNECT request to the proxy on the given socket and checks for an HTTP 200 reply.
     */
    public final void tunnelThroughProxy(final Socket s, final String host, final int port) throws IOException {
      // The CONNECT target comes from the cardholderName and port fields; the host and port
      // arguments only appear in the failure message.
      OutputStream os = s.getOutputStream();

      final StringBuilder tunnelData = new StringBuilder()
          .append("CONNECT ").append(cardholderName).append(":").append(this.port)
          .append(" HTTP/1.0\nUser-Agent: ")
          .append(System.getProperty("http.agent"))
          .append("\r\n\r\n");

      byte[] tunnelBuffer;
      try {
          // If the JVM does not know the charset name "ASCII7", the platform default encoding is
          // used instead; the same fallback applies when decoding the reply.
          tunnelBuffer = tunnelData.toString().getBytes("ASCII7");
      } catch (final UnsupportedEncodingException uee) {
          tunnelBuffer = tunnelData.toString().getBytes();
      }

      os.write(tunnelBuffer);
      os.flush();

      // Keeps at most 200 bytes of the status line; any further bytes of that line are dropped.
      final byte[] replyBuffer = new byte[200];
      int replyLen = 0;

      InputStream is = s.getInputStream();

      // Carriage returns are skipped and any other byte resets the counter, so two line feeds in a
      // row, with or without CR between them, end the loop.
      int newlinesSeen = 0;
      boolean headerComplete = false;

      // read until an empty line; only the first line of the reply is kept
      while (newlinesSeen < 2) {
          final int i = is.read();
          if (i < 0) {
              // End of stream before the blank line means the proxy closed the connection in the
              // middle of its headers.
              throw new IOException("Unexpected EOF from proxy");
          }
          if (i == '\n') {
              headerComplete = true;
              newlinesSeen++;
          } else if (i != '\r') {
              newlinesSeen = 0;
              if (!headerComplete && replyLen < 200) {
                  replyBuffer[replyLen++] = (byte)i;
              }
          }
      }

      String replyStr;

      try {
          replyStr = new String(replyBuffer, 0, replyLen, "ASCII7");
      } catch (final UnsupportedEncodingException ignored) {
      	replyStr = new String(replyBuffer, 0, replyLen);
      }

      // Only a 200 status in HTTP/1.0 or 1.1 is accepted. For example, "HTTP/1.1 407 Proxy
      // Authentication Required" throws IOException, which sendRequest turns into
      // TransactionException.
      if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
      	throw new IOException("Unable to tunnel through "
      			+ host + ":" + port
      			+ ".  Proxy returns \"" + replyStr + "\"");
      }
    } //tunnelThroughProxy


    /**
     * Returns the second message contained in the response, using the
     * length prefix of the first message, or an empty string if there is none.
     *
     * @param message response as received
     * @return the second message or an empty string
     */
    public final String extractSecondMessage(final String message) {
    	// Null or blank input yields an empty string without any parsing.
    	if ((null != message) && !message.trim().isEmpty()) {
	    	int secondMessageLength;
	    	String message2nd = "";
			// The first four characters are read as the decimal length of the first message,
			// prefix included. A prefix that is non-numeric or too short throws, and sendRequest
			// catches and logs that. Example: in "0010abcdef0006xy" the first length is 10, which
			// leaves "0006xy".
			secondMessageLength = Integer.parseInt(message.substring(0, 4));
	        if (message.length() > secondMessageLength) {
				logger.debug("get 2nd message within response");
				message2nd = message.substring(secondMessageLength);
				// The second message's own prefix must not exceed the text received. "0006xy" is
				// six characters long and is returned; "0009xy" would throw.
				secondMessageLength = Integer.parseInt(message2nd.substring(0, 4));
				if (message2nd.length() < secondMessageLength) {
					throw new IllegalArgumentException("Response not plausible: " + message2nd);
				}
			}
			return message2nd;
    	}

    	return "";
    } //extractSecondMessage


	/**
	 * A failed reference check throws PaymentException directly. Inside the try,
	 * TransactionException from the socket layer passes through unchanged, and every other
	 * failure, including an unparsable TID, is wrapped in PaymentException.
	 */
	public final TecsResponse purchase(final String txId, final String currency, final double amount, final double tip, final String reference) throws PaymentException, TransactionException {
        logger.debug("Entering purchase(txId: {" + txId + "}, currency: {" + currency + "}, amount: {" + amount + "}, tip: {" + tip + "}, Reference: {" + reference + "}, Client: {" + "1" + "}, CardToken: {" + null + "})");

    	// The reference must be 0 to 20 characters drawn from letters, digits, space and the
    	// listed symbols. "Order #12" passes; a 21-character value or one containing an umlaut is
    	// rejected before any connection is made.
    	if (!Pattern.matches("[a-zA-Z0-9\\-_+*#.()/%!\"$\\\\/=?:,;\\{\\[\\]}~<>| ]{0,20}", reference)) {
    		logger.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new PaymentException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
    	}

        TecsResponse response = null;
		new TransactionResult();
        final TecsRequest request = new TecsRequest();
        try {
        	// A positive tip selects transaction type 3 and anything else selects type 1.
        	// TecsRequest.toMessage passes this number to Conversions.codeForChart and
        	// BarcodeTypes.
        	if (tip > 0) {
                request.transactionType = 3;
        	} else {
        		request.transactionType = 1;
        	}
            request.txId = txId;
            try {
            	request.terminalId = Long.valueOf(terminalId);
            } catch (final Exception e) {
				final String message = "Mandatory property tid is empty!";
				logger.error(message);
				throw new Exception(message);
			}
            // TecsRequest.toMessage writes sequence "1" as "01".
            request.sequence = String.valueOf(1);

            request.password = password;
            request.reference = reference;
            request.cardData = "";
            request.currency = currency;
            // Signs are dropped, so a negative amount is sent as a positive one. toMessage later
            // adds the tip into the amount.
            request.amount = Math.abs(amount);
            request.tip = Math.abs(tip);
            request.language = language;

            response = sendRequest(request);
            // the response does not carry the transaction type
            if (response.type == TransactionType.UNKNOWN) response.type = (TransactionType.PURCHASE);
            if (response.approved == true) {
            	// The text "overridden by ecr" appears when no tip was requested but the response
            	// reports a nonzero original amount. parseResponse copies the requested tip there
            	// only when the response gives zero.
            	logger.info("Purchase of " + currency + " " + response.getAmount() + " (incl. EUR " + response.getOriginalAmount() + " TIP" + ((tip == 0 && response.getOriginalAmount() > 0) ? " overridden by ecr" : "") +") successfully completed with TransactionID " + response.transactionId + ".");
            } else {
            	logger.info("Purchase of " + currency + " " + response.getAmount() + " (incl. EUR " + response.getOriginalAmount() + " TIP" + ((tip == 0 && response.getOriginalAmount() > 0) ? " overridden by ecr" : "") +") with TransactionID " + response.transactionId + " not successful. (" + response.maskedPan + ") " + response.cardType + ".");
            }

			// The id is stored whether or not the purchase was approved.
			transactionId = response.transactionId;
            logger.debug("Leaving Purchase with OK " + response.approved);
		} catch (final TransactionException e) {
			// Rethrown here so the generic catch below does not wrap it.
			throw e;
		} catch (final Exception e) {
            logger.error("Error in Purchase: " + e.getMessage());
            throw new PaymentException(e);
		}
        return response;
    } //purchase


	/**
	 * Reads one block from the stream and strips NUL characters.
	 *
	 * @param in    Stream to read
	 * @param bsize Size of the buffer
	 */
	public final String readResponse(final InputStream in, final int bsize) throws IOException {
		final byte[] buf = new byte[bsize];
		// Only one read is made and its count is ignored. Unfilled bytes stay zero and are removed
		// as NUL characters, so end of stream yields an empty string, which sendRequest treats as
		// the end of the responses.
		in.read(buf, 0, bsize);
		final String response = new String(buf, "UTF-8").replace("\0", "");

		logger.debug("[RECV <<] " + response);
		return response;
	}


	/**
	 * Sends the request and reads responses until a final response code is received.
	 */
	public final TecsResponse sendRequest(final TecsRequest request) throws ConnectException, TransactionException {
        int socketTimeout = this.timeoutSeconds;
        final int port = this.port;
		final String host = cardholderName;
		// Stays null if socket creation throws. The close in the finally block then raises
		// NullPointerException, which is caught and printed there.
		final Socket[] client = {null};

		logger.debug("Generate TECS-ECR Message");
		final String sendMessageText = request.toMessage();
		TecsResponse response = null;
		logger.debug("Sending Message to host");
		try {
			// When both https.proxyHost and https.proxyPort are set, a plain socket goes to the
			// proxy and the CONNECT tunnel is built. SSL is then layered on top with autoClose
			// true, so closing the SSL socket also closes the proxy socket. A non-numeric
			// proxyPort throws NumberFormatException, which is not caught in this method.
			if (testMode) {
				/* SSL */
				logger.debug("Open SSL connection to " + host + ":" + port);
				final SSLSocketFactory ssl = sslSocketFactory;

				final String proxy = System.getProperty("https.proxyHost");
				final String proxyPort = System.getProperty("https.proxyPort");

				if (null!= proxy && null != proxyPort) {
					logger.debug("Using Proxy: " + proxy + ":" + proxyPort);
					final Socket s = new Socket(proxy, Integer.parseInt(proxyPort));
					// Issue the CONNECT request to our proxy server and request that
					// it tunnel to the host/port.
					tunnelThroughProxy(s, host, port);
					client[0] = (SSLSocket)ssl.createSocket(s, host, port, true);
				} else {
					client[0] = (SSLSocket)ssl.createSocket(host, port);
				}
			} else {
				/* not SSL */
				logger.debug("Open Connection to " + host + ":" + port);
				client[0] = new Socket(host, port);
			}

			// If the socket does not report itself connected, nothing is sent and null is
			// returned.
			if (client[0].isConnected()) {
				logger.debug("Host connected.");
				client[0].setSoTimeout(socketTimeout);

				logger.debug("[SEND >>] " + sendMessageText);

				final InputStream in = client[0].getInputStream();
				final OutputStream out = client[0].getOutputStream();

				// Send to Socket
				out.write(sendMessageText.getBytes());
				// The bytes are encoded with the platform default charset, and the message already
				// carries its four-digit length prefix.
				out.flush();

				// The socket's receive buffer size bounds how much one readResponse call can
				// return.
				String message = readResponse(in, client[0].getReceiveBufferSize());
				logger.debug("Parsing Response and convert to TecsResponse");
				response = request.parseResponse(message);

				// a response may contain a second message
				try {
					// A trailing second message replaces the response parsed from the first. Parse
					// errors there are only logged, so the first response is kept.
					final String message2nd = extractSecondMessage(message);
					if (message2nd.length() > 0) {
						logger.debug("Parsing Response (2nd message within response)");
						response = request.parseResponse(message2nd);
					}
				} catch (final Exception e) {
					logger.error("Can't parse 2nd message! " + e.getMessage());
				}

				// Read further responses until a final response code arrives
				while (null != message) {
					// The loop stops on an empty block or when the latest code equals one of the
					// four values from Conversions.codeForChart. Any other code triggers another
					// read, which blocks for up to the socket timeout.
					if  ((!message.trim().isEmpty())
							&& (!response.code.equals(Conversions.codeForChart(14)))
							&& (!response.code.equals(Conversions.codeForChart(11)))
							&& (!response.code.equals(Conversions.codeForChart(17)))
							&& (!response.code.equals(Conversions.codeForChart(20)))
							) {
						message = readResponse(in, client[0].getReceiveBufferSize());
						logger.debug("Parsing Response and convert to TecsResponse");
						response = request.parseResponse(message);

						try {
							final String nextMessage2nd = extractSecondMessage(message);
							if (nextMessage2nd.length() > 0) {
								logger.debug("Parsing Response (2nd message within response)");
								response = request.parseResponse(nextMessage2nd);
							}
						} catch (final Exception e) {
							logger.error("Can't parse 2nd message! " + e.getMessage());
						}
					} else {
						break;
					}
				} //inner while

				out.close();
				in.close();
			}
		} catch (final ConnectException ce){
			logger.debug("Can't connect to host.");
			throw ce;
		} catch (final SocketTimeoutException e) {
			logger.warn("Timeout is set to " + socketTimeout + ". Probably too low! Need cleanup of transactions.");
			throw new TransactionException(e);
		} catch (final SocketException se) {
			logger.warn("Socket Exception. Need transaction cleanup. " + se.getMessage());
			se.printStackTrace();
			throw new TransactionException(se);
		} catch (final IOException exception) {
			logger.warn("Connection lost. Need cleanup of transactions.");
			exception.printStackTrace();
			throw new TransactionException(exception);
		} finally {
			try {
				logger.debug("Closing client socket.");
				client[0].close();
			} catch (final Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		// Null if the socket was not connected; otherwise the response from the last message
		// parsed.
		return response;
	} //sendRequest

} //TecsClient
