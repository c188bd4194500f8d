/*
 * Drives an FTP control connection over a TCP socket and downloads files over a separate data
 * connection. Connecting reads the greeting, then logs in with USER and PASS. Each command goes
 * out through write, and next reads back the final numbered reply; the check helpers classify that
 * reply by its first digit and throw FTPException when the class is not the expected one. retr
 * switches to binary type and resumes an existing local file with REST when the server accepts it.
 * It then opens an active or passive data socket, copies the stream to disk and waits for the
 * closing reply.
 */
package com.dorsavia.netutils.proto.ftp;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.util.HasProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FTPConnection extends DefaultConnectable implements FTPDPI, HasProperties {

  private static final Log log = Logging.get(FTPConnection.class);
  private static final byte[] CRLF = {'\r', '\n'};
  private static final int BLOCK_SIZE = 4096;

  private final boolean active;
  private final Properties info;
  private final Log capture;

  private Socket socket;
  private BufferedOutputStream outputStream;
  private BufferedReader inputStream;

  private ServerSocket incoming;

  public FTPConnection(final Properties props) {
    this.info = props;
    // The capture logger name is the configured prefix plus ".FTP", so the default gives
    // "CAPTURE.FTP".
    this.capture = Logging.get(CAPTURE_LOGGER.get(this)+".FTP");
    // Only "active" (in any letter case) selects active mode; any other value falls back to
    // passive.
    this.active = "active".equalsIgnoreCase(MODE.getString(this));
  }

  @Override
  protected void doConnect() throws ConnectionException, UnknownHostException, IOException {
    String host = HOST.get(this);
    int port = PORT.getInt(this);
    this.socket = new Socket(host, port);
    this.socket.setSoTimeout((int)RECV_TIMEOUT.getDuration(this));
    this.outputStream = new BufferedOutputStream(socket.getOutputStream());
    this.inputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    // The server greeting must be a 2xx reply before credentials are sent.
    int servReply = getReply();
    if((!isOKCompletionResponse(servReply))) {
      throw new ConnectionException("Refused with error " + servReply);
    }
    login(USER.getString(this), PWD.getString(this));
    log.info("Connected to FTP %s:%s", host, port);
  }

  @Override
  protected void doDisconnect() throws ConnectionException, IOException {
    logout();
  }

  @Override
  protected void doCleanUp() {
    // Nulling the fields lets a later connect build fresh streams and drops any leftover listening
    // socket.
    Close.close(outputStream, inputStream, socket, incoming);
    this.outputStream = null;
    this.inputStream = null;
    this.socket = null;
    this.incoming = null;
  }


  /**
   * USER must get a 3xx reply asking for the password and PASS must get a 2xx; either failure is
   * rethrown as ConnectionException, with reply 430 mapped to an authentication failure.
   */
  private void login(String username, String password) throws ConnectionException, IOException {
    try {
      checkIntermediate("USER "+username);
      checkComplete("PASS "+password);
    } catch(FTPException e) {
      throw FTPException.toConnectionException(e);
    }
  }

  private void logout() throws IOException {
    checkComplete("QUIT");
  }

  public void cwd(String path) throws FTPException, IOException {
    checkComplete("CWD "+path);
  }

  public void retr(String filename) throws FTPException, IOException {
    retr(filename, filename);
  }

  public void retr(String remotePath, String localPath) throws FTPException, IOException {
    Socket data = null;
    log.info("Downloading "+remotePath+" to "+localPath);
    try {
      // Binary type, so the bytes are copied unchanged.
      checkComplete("TYPE i");
      try (RandomAccessFile outfile = new RandomAccessFile(localPath, "rw")) {
        long len = outfile.length();
        // A non-empty local file is treated as a partial download. A 3xx reply to REST resumes
        // writing at byte len; any other reply truncates the file and downloads from the start.
        if(len > 0) {
          if(!isOKIntermediateResponse(exec("REST " + len))) {
            // Unsupported feature: but let's reset the file to overwrite it properly
            outfile.seek(0);
            outfile.setLength(0);
          } else {
            outfile.seek(len);
          }
        }
        String cmd = "RETR "+remotePath;
        data = openDataConnection(cmd);
        // This stream shares the descriptor of outfile, so it writes from the position chosen
        // above.
        try (FileOutputStream out = new FileOutputStream(outfile.getFD())) {
          trx(data.getInputStream(), out);
        }
        // After the data stream ends, the server sends a final reply on the control connection,
        // and it must be 2xx.
        String answer = next();
        int resp = getReply(answer);
        if (!isOKCompletionResponse(resp)) {
          throw new FTPException(resp, answer, cmd);
        }
      }
    } finally {
      // The listening socket is closed and cleared after every transfer, so active mode binds a
      // new one next time.
      Close.close(data, incoming);
      incoming = null;
    }
  }

  /**
   * Each check helper sends one command, reads its final reply, and throws FTPException with the
   * code, the reply line and the command unless the reply class matches: 2xx here, 1xx and 3xx
   * below.
   */
  private String checkComplete(String cmd) throws FTPException, IOException {
    write(cmd);
    String answer = next();
    int resp = getReply(answer);
    if(!isOKCompletionResponse(resp)) {
      throw new FTPException(resp, answer, cmd);
    }
    return answer;
  }

  private String checkPreliminary(String cmd) throws FTPException, IOException {
    write(cmd);
    String answer = next();
    int resp = getReply(answer);
    if(!isOKPreliminaryResponse(resp)) {
      throw new FTPException(resp, answer, cmd);
    }
    return answer;
  }

  private String checkIntermediate(String cmd) throws FTPException, IOException {
    write(cmd);
    String answer = next();
    int resp = getReply(answer);
    if(!isOKIntermediateResponse(resp)) {
      throw new FTPException(resp, answer, cmd);
    }
    return answer;
  }

  /**
   * Lines returned by next always start with three digits, so "226 Transfer complete" parses to
   * 226.
   */
  private static int getReply(String answer) {
    return Integer.parseInt(answer.substring(0, 3));
  }

  private int getReply() throws IOException {
    return getReply(next());
  }

  private static final Pattern RESPONSE = Pattern.compile("^(\\d\\d\\d) (.*)$");
  private String next() throws IOException {
    String reply;
    // Lines that are not three digits followed by a space are skipped. For the multi-line reply
    // "230-Welcome", "text", "230 Logged in", only the last line is returned.
    do {
      reply = inputStream.readLine();
      if(reply == null) {
        throw new IOException("Control connection closed by server");
      }
      if(capture.isDebugEnabled()) {
        capture.debug("FTP < "+reply);
      }
    } while(!RESPONSE.matcher(reply).matches());
    return reply;
  }

  private int exec(String command) throws IOException {
    write(command);
    return getReply();
  }

  private void write(String command) throws IOException {
    if(capture.isDebugEnabled()) {
      // the password is never written to the capture log
      capture.debug("FTP > "+(command.startsWith("PASS ") ? "PASS ****" : command));
    }
    // Commands are sent as ASCII with a CRLF ending and flushed at once, so the server has them
    // before the reply is awaited.
    outputStream.write(command.getBytes("US-ASCII"));
    outputStream.write(CRLF);
    outputStream.flush();
  }

  private Socket openDataConnection(String cmd) throws IOException {
    if(active) {
      return openActiveConnection(cmd);
    } else {
      return openPassiveConnection(cmd);
    }
  }

  private Socket openActiveConnection(String cmd) throws FTPException, IOException {
    if(incoming == null) {
      // Binds an ephemeral port on the local address of the control socket, so the server connects
      // back to the same interface.
      incoming = new ServerSocket(0, 50, socket.getLocalAddress());
    }
    // PORT must be accepted before the transfer command. The server then answers 1xx and connects
    // in, and accept waits for that connection up to the receive timeout.
    checkComplete(createPortCommand(incoming));
    checkPreliminary(cmd);
    incoming.setSoTimeout((int)RECV_TIMEOUT.getDuration(this));
    return incoming.accept();
  }

  private static final Pattern PASV = Pattern.compile(".*\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\).*");

  private Socket openPassiveConnection(String cmd) throws IOException {
    String answer = checkComplete("PASV");
    Matcher m = PASV.matcher(answer);
    if(!m.matches()) {
      throw new IOException(answer+" does not match proper passive answer.");
    }
    // Example: "(h1,h2,h3,h4,19,137)" gives host h1.h2.h3.h4 and port 19*256+137 = 5001.
    int port = (Integer.parseInt(m.group(5)) << 8) + Integer.parseInt(m.group(6));
    String host =  new StringBuilder(m.group(1)).append('.').append(m.group(2)).append('.').append(m.group(3)).append('.').append(m.group(4)).toString();
    if(log.isDebugEnabled()) {
      log.debug("Server gave to us the socket "+host+":"+port+" with response "+answer);
    }

    // The data socket is connected before the transfer command is sent, and it is closed again if
    // that command is refused or fails.
    Socket s = new Socket(host, port);
    try {
      checkPreliminary(cmd);
    } catch(IOException ioe) {
      Close.close(s);
      throw ioe;
    } catch(Throwable t) {
      Close.close(s);
      throw new RuntimeException(t);
    }
    return s;
  }

  private void trx(InputStream in, OutputStream out) throws IOException {
    byte[] b = new byte[BLOCK_SIZE];
    int amount;
    while ((amount = in.read(b)) > 0) {
      out.write(b, 0, amount);
    }
  }

  private String createPortCommand(ServerSocket serverSocket) throws IOException {
    int port = serverSocket.getLocalPort();
    InetAddress inetaddress = serverSocket.getInetAddress();
    byte[] addr = inetaddress.getAddress();
    StringBuilder builder = new StringBuilder("PORT ");
    // Each byte is masked with 255 because Java bytes are signed, so a byte of -64 is written as
    // 192.
    for (byte b : addr) {
      builder.append(b & 255);
      builder.append(',');
    }
    // The port is split into high byte then low byte, so 5001 becomes 19,137.
    builder.append((port & 0xff00) >> 8);
    builder.append(',');
    builder.append(port & 0xff);

    if(log.isDebugEnabled()) {
      log.debug("For "+inetaddress+":"+port+" have "+builder.toString());
    }
    return builder.toString();
  }

  /**
   * Reply classes follow the first digit: 1xx preliminary, 2xx completion, 3xx intermediate.
   */
  private static boolean isOKPreliminaryResponse(int response) {
    return response >= 100 && response < 200;
  }

  private static boolean isOKIntermediateResponse(int response) {
    return response >= 300 && response < 400;
  }

  private static boolean isOKCompletionResponse(int response) {
    return response >= 200 && response < 300;
  }

  @Override
  public final Properties getProperties() {
    return info;
  }


}
