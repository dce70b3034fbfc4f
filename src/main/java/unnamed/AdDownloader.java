/*
 * Runs HTTP GET requests on one background thread and hands the checked response bytes to an
 * HttpRequest callback. A caller passes a URL path, a callback and a return screen to enqueue,
 * which wakes the thread waiting in run. The thread tries the request under the current network
 * mode, flips between a direct connection and a WAP gateway connection after a failure, and saves
 * the mode that worked. While the download runs, an ImageCanvas shows progress. The cancel command
 * clears the running flag of MainMidlet.connNet, which drops a result that has not yet been
 * handled and suppresses the error alert.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.MainMidlet;

public final class AdDownloader extends Thread implements CommandListener {

  private HttpRequest callback = null;
  private String urlPath = null;
  private String retryTag = null;
  private Displayable returnScreen = null;

  /**
   * Volatile because commandAction clears it on the UI event thread while the download thread
   * checks it between steps.
   */
  private volatile boolean running;
  private HttpConnection connection = null;
  private byte[] responseData = null;
  public Command cancelCommand = null;

  private ImageCanvas progressScreen = null;

  public AdDownloader()
  {
    cancelCommand = new Command("\u53D6\u6D88", Command.CANCEL, 0);

    // The thread starts at construction and waits at once for its first enqueue.
    running = true;
    start();
  }

  /**
   * Replaces the fields of any earlier request, sets the running flag again after a cancel and
   * builds a fresh progress screen from i before it wakes the worker. Because run holds this
   * object's lock except while it waits, enqueue blocks until a download in progress has finished.
   */
  public final synchronized void enqueue(String str, String tag, HttpRequest httprequest, int i, Displayable displayable) {
    callback = null;
    this.callback = httprequest;
    urlPath = null;
    this.urlPath = str;
    retryTag = null;
    this.retryTag = tag;
    returnScreen = null;
    this.returnScreen = displayable;
    progressScreen = null;
    running = true;
    progressScreen = new ImageCanvas( i);

    notify();
  }

  /**
   * Loops forever: each notify from enqueue releases one wait, and the request runs only if it has
   * not been cancelled in the meantime.
   */
  public final synchronized void run() {
    while (true) {
      try {
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (running) {
        fetchAndApply();
      }
    }
  }

  public final void closeConnection()
  {
    try {
      if (connection != null)
        connection.close();
      connection = null;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void stopThread()
  {
    running = false;
  }

  private void fetchAndApply()
  {
        // The ad version list contains | and $, which are replaced with a and b across the whole
        // URL; for example |7$2|0 becomes a7b2a0.
        String url = "http://" + MainMidlet.serverURL + urlPath;
        url = url.replace('|', 'a');
        url = url.replace('$', 'b');
        System.out.println("url=\"" + url + "\"");
        int result = 0;
        int i = 1;
        // On failure switch between direct and WAP-gateway mode and try once more
        while (i <= 2 && running) {

          result = fetchWithRetries(url, retryTag);
          if (result != 0)
          {
            // Example: mode 1 fails, so the second try runs direct with mode 0; if that also
            // fails, the second flip restores the starting mode.
            AdCanvas.networkMode = (AdCanvas.networkMode == 1) ? 0 : 1;
            i++;
          }
          else {
            // Setting i to 3 ends the loop after a success.
            i = 3; }
        }
        if (result == 0 && running) {
          try
          {
            // Saves the mode that worked as text in user record 8, the same texts the AdCanvas
            // constructor reads back.
            if (AdCanvas.networkMode == 0)
              MainMidlet.saveData(MainMidlet.db_user_info, 8, "1000".getBytes(), 0, "1000".getBytes().length);
            else {
              MainMidlet.saveData(MainMidlet.db_user_info, 8, "1001".getBytes(), 0, "1000".getBytes().length);
            }
            callback.onResponse(responseData);
            progressScreen.stopTimer();
            progressScreen = null;
          }
          catch (Exception e) {
            // The progress timer is stopped on both the normal and the exception path.
            progressScreen.stopTimer();
            progressScreen = null;
            e.printStackTrace();
          }
        } else {
          // A cancelled download shows no alert; in either case the progress timer stops.
          if (running)
            MainMidlet.midlet.showInfoMessage("\u7F51\u7EDC\u8FDE\u63A5\u5931\u8D25\uFF0C\u8BF7\u9000\u51FA\u7CFB\u7EDF\uFF0C\u91CD\u65B0\u8FDB\u5165!", AlertType.ERROR, returnScreen);
          progressScreen.stopTimer();
          progressScreen = null;
        }
  }

  private static HttpConnection openConnection(String str, int networkMode)
  {
    HttpConnection httpconnection;
    httpconnection = null;
    String s = "http://10.0.0.172:80/";
    // The WAP gateway is an app property; the address above is the fallback.
    String gateway = MainMidlet.midlet.getAppProperty("WAP-Gateway");
    if (gateway != null) s = gateway;
    String s1 = null;
    String s2 = null;
    String s3 = null;
    try
    {
      if (networkMode == 0) {
        httpconnection = (HttpConnection)Connector.open(str, Connector.READ_WRITE, true);
      } else {
        // Go through the WAP gateway and pass the real host in X-Online-Host
        int j = str.indexOf("//");
        if (j < 0) {
          return null;
        }
        s1 = str.substring(j + 2, str.length());
        j = s1.indexOf("/");
        if (j >= 0) {
          s2 = s1.substring(0, j);
          System.out.println("host=" + s2);
          s3 = s1.substring(j + 1, s1.length());
          String as = s + s3;
          System.out.println("urlWAP=" + as);
          httpconnection = (HttpConnection)Connector.open(as, Connector.READ_WRITE, true);
          httpconnection.setRequestProperty("X-Online-Host", s2);
        } else {
          return null;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return httpconnection;
  }

  /**
   * Makes at most two downloads. A transport failure or a non-200 status ends at once with -1. A
   * body of at least 4 bytes whose leading 32-bit value equals its own length ends with 0, and any
   * other body is fetched once more. Example: a 120-byte body that starts with 120 passes, while a
   * 100-byte body that still starts with 120 is fetched again.
   */
  private int fetchWithRetries(String str, String str1)
  {
    int result = 0;
    for (int i = 0; i < 2; i++)
    {
      result = fetchOnce(str);
if(result != 0)
{
      result = -1;
      break;
}
// The response starts with its own total length
if(responseData.length >= 4 && CouponUtils.readInt32(responseData, 0) == responseData.length)
{
      result = 0;
      break;
}
    result = -1;
    }
    return result;
  }

  /**
   * Shows the progress screen, replaces any open connection and sends a GET. It returns 0 with
   * responseData set only for status 200, and -1 otherwise. A null connection from openConnection
   * throws inside the try and comes back as -1, and the finally block closes the stream and the
   * connection on every path.
   */
  private int fetchOnce(String str)
  {
    int j;
    DataInputStream datainputstream;
    j = 0;
    datainputstream = null;
    ByteArrayOutputStream bytearrayoutputstream;
    try{
    MainMidlet.midlet.setCurrent(progressScreen);
    progressScreen.setStatusText("\u8054\u7f51\u4e2d");
    if(connection != null)
    {
        connection.close();
        connection = null;
    }
    connection = openConnection(str, AdCanvas.networkMode);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Accept", "*/*");
    connection.setRequestProperty("Cache-Control", "no-cache, no-transform");
    connection.setRequestProperty("Content-Type", "application/binary");
    connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
    connection.setRequestProperty("Connection", "Close");
    connection.setRequestProperty("Content-Length", "0");
    int responseCode;
    responseCode = connection.getResponseCode();
    if(responseCode == 200)
    {
        progressScreen.setStatusText("\u6570\u636e\u4e0b\u8f7d\u4e2d");
        datainputstream = null;
        datainputstream = new DataInputStream(connection.openDataInputStream());
        bytearrayoutputstream = new ByteArrayOutputStream();
        byte buffer[] = null;
        // The body is read in 1024-byte chunks until the end of the stream, so the whole response
        // is held in memory.
        buffer = new byte[1024];
        int bytesRead = 0;
        // The do-while body runs once and returns after the first complete read.
        do
        {
            while((bytesRead = datainputstream.read(buffer)) != -1)
                bytearrayoutputstream.write(buffer, 0, bytesRead);
            j = 0;
            responseData = null;
            responseData = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            datainputstream.close();
            datainputstream = null;
            connection.close();
            connection = null;
            return j;
        } while(true);
    }
j = -1;
return j;
}
catch(Exception e)
{
System.out.println("cmNet() error!");
e.printStackTrace();
j = -1;
}
finally{
    try
    {
        if(datainputstream != null)
            datainputstream.close();
        if(connection != null)
        {
            connection.close();
            connection = null;
        }
    }
    catch(IOException ioexception)
    {
        ioexception.printStackTrace();
    }
}
return j;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Only the cancel command acts: it clears the running flag of MainMidlet.connNet and returns
    // to the screen the command came from, and the download thread sees the flag between its
    // steps.
    if (command == cancelCommand)
    {
      MainMidlet.connNet.stopThread();
      MainMidlet.midlet.setCurrent(displayable);
    }
  }
}
