/*
 * Shows an LCDUI form for one of five input modes picked by the constructor: a flight number in
 * modes 1 and 2; a plate, engine digits and vehicle type in mode 3; and a single text field in
 * modes 4 and 5. On OK, commandAction validates the input and saves some of it through
 * MainMidlet.saveData. It then either puts a query string in AdCanvas.requestQuery for a new
 * HttpRequest or switches to another screen. Back also switches screens by mode. run posts the
 * mode 3 fields through openConnection, calling fetch up to three times, and shows the reply text
 * or an error.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import main.MainMidlet;

public final class QueryForm implements CommandListener, Runnable
{
    private Form         form       = null;
    private TextField    inputField = null;
    /**
     * Created only in mode 3, together with vehicleTypeGroup; the mode 3 branch of commandAction
     * and fetch both read these fields.
     */
    private TextField    engineField = null;
    private Command      okCommand;
    private Command      backCommand;
    /**
     * Set once by the constructor; the form layout, the OK handling and the Back handling all
     * switch on it, with cases for 1 to 5.
     */
    private int          mode = 0;
    private Displayable  parent;
    private ChoiceGroup vehicleTypeGroup;
    private StringItem exampleItem = null;
    private StringItem disclaimerItem = null;
    private String[]    vehicleTypeNames =
    { "小型汽车", "大型汽车", "境外汽车", "外籍汽车", "挂车", "公安警车", "其它"};
    
    /**
     * Each code pairs by index with vehicleTypeNames, so both arrays must keep the same order and
     * length. The index selected in vehicleTypeGroup picks the code.
     */
    private String[]    vehicleTypeCodes =
    { "02", "01", "05", "06", "15", "23", "99"};
    
    private String       inputValue = null;
    /**
     * Holds the result of the last CouponUtils.hasInvalidChars check made in mode 1 or 2.
     */
    private boolean      invalid = true;
    /**
     * Shared by all instances: run stores the fetched text here, or null when all three attempts
     * fail.
     */
    public static String result;

    /**
     * Builds the items for the given mode, adds both commands and makes the form current at once,
     * so constructing the object is enough to show it. A mode outside 1 to 5 yields a form with no
     * items, only the two commands.
     */
    public QueryForm(int nMode, String title)
    {
        mode = nMode;
        form = new Form(title);
        switch (mode) 
        {        	
        case 1:   // 获取航班信息
        	inputField = new TextField("航班号:", null, 10, TextField.ANY);
        	exampleItem = new StringItem("", "\r\n"+"示例:ZH9838"+"\r\n");
        	disclaimerItem = new StringItem("","免责申明：\r\n"+"本软件航班查询信息仅供参考。如果您想了解更为准确的信息，建议您与您所查询航班的航空公司联系。谢谢！");
            form.append(inputField);
            form.append(exampleItem);
            form.append(disclaimerItem);
            break;
        case 2:   // 获取航班信息
        	inputField = new TextField("航班号:", null, 10, TextField.ANY);
        	exampleItem = new StringItem("", "\r\n"+"示例:ZH9837"+"\r\n");
        	disclaimerItem = new StringItem("","免责申明：\r\n"+"本软件航班查询信息仅供参考。如果您想了解更为准确的信息，建议您与您所查询航班的航空公司联系。谢谢！");
            form.append(inputField);
            form.append(exampleItem);
            form.append(disclaimerItem);
            break;
        case 3:  // 车牌查询
        	// Mode 3 prefills the plate and engine fields with the values held in
        	// MainMidlet.carNumber and MainMidlet.carengine.
        	inputField = new TextField("车牌号码：", MainMidlet.carNumber, 20, TextField.ANY);
        	exampleItem = new StringItem("", " 格式：[ 粤BQ1234 ]");
        	engineField = new TextField("车架号码后4位:", MainMidlet.carengine, 20, TextField.ANY);
        	vehicleTypeGroup = new ChoiceGroup("机动车类型：",Choice.EXCLUSIVE, vehicleTypeNames, null);
        	form.append(inputField);
        	form.append(exampleItem);
        	form.append(engineField);
        	form.append(vehicleTypeGroup);
            break;
        case 4:
            inputField = new TextField("", null, 20, TextField.ANY);
            form.append(inputField);
            break;
        case 5:
            inputField = new TextField("", null, 20, TextField.ANY);
            form.append(inputField);
            break;
        }

        if(mode == 1||mode == 2 ||mode == 3){
            okCommand = new Command("查询", Command.OK, 1);
        }else {
            okCommand = new Command("确定", Command.OK, 1);
        }
        backCommand = new Command("返回", Command.BACK, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        MainMidlet.midlet.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            // Cleared on every OK, so a branch that returns early or builds no query leaves
            // nothing from an earlier submit in AdCanvas.requestQuery.
            AdCanvas.requestQuery = null;
            switch (mode)
            {
            case 1:// 查询航班信息			   
                // Records the screen shown when OK was pressed in AdCanvas.returnScreen before any
                // validation or request.
                AdCanvas.returnScreen = null;
                AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
                try
                {                	                  
                    // The text is trimmed, so input made only of spaces counts as empty and is
                    // rejected with the format message.
                    inputValue = inputField.getString().trim();                 
                    if (inputValue.length() == 0)
                    {
                        //输入的航班号无效
                        MainMidlet.midlet.showInfoMessage("请按照格式输入正确的航班号!", AlertType.INFO, form);
                        return;
                    }
                    // A true result from hasInvalidChars means the flight number is rejected.
                    invalid = CouponUtils.hasInvalidChars(inputValue, 0);
                    if (invalid)
                    {
                        //输入的航班号无效
                        MainMidlet.midlet.showInfoMessage("请按照格式输入正确的航班号!", AlertType.INFO, form);
                        return;
                    } else
                    {
                        // Input longer than 30 characters gets the same format message as an empty
                        // or rejected value.
                        if (inputValue.length() <= 30)
                        {
                            // For input ZH9838 the query becomes p1=<userId>&p2=ZH9838&p3=0&p4=0;
                            // mode 2 builds the same string except p3=1.
                            AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append(
                                    "&p2=").append(inputValue).append("&p3=0").append("&p4=0").toString();
                                                  
                            // Saves the number through MainMidlet.saveData with 6 as the second
                            // argument and the bytes in the platform default encoding. This runs
                            // before the request starts.
                            MainMidlet.saveData(MainMidlet.db_user_info, 6, inputValue.getBytes(), 0, inputValue
                                    .getBytes().length);
                      
                            new HttpRequest(26, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                        } else
                        {
                            //输入的航班号无效
                            MainMidlet.midlet.showInfoMessage("请按照格式输入正确的航班号!", AlertType.INFO, form);
                            return;
                        }
                    }
                } catch (Exception e)
                {
                    // An exception from validation, saving or starting the request ends in one
                    // generic message, and the form stays shown.
                    e.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("程序出现异常，请重新输入!", AlertType.INFO, form);
                    return;
                }
                break;
            // Same steps as mode 1; only p3 in the query differs.
            case 2:// 查询航班信息			   
                AdCanvas.returnScreen = null;
                AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
                try
                {                	                  
                    inputValue = inputField.getString().trim();                 
                    if (inputValue.length() == 0)
                    {
                        //输入的航班号无效
                        MainMidlet.midlet.showInfoMessage("请按照格式输入正确的航班号!", AlertType.INFO, form);
                        return;
                    }
                    invalid = CouponUtils.hasInvalidChars(inputValue, 0);
                    if (invalid)
                    {
                        //输入的航班号无效
                        MainMidlet.midlet.showInfoMessage("请按照格式输入正确的航班号!", AlertType.INFO, form);
                        return;
                    } else
                    {
                        if (inputValue.length() <= 30)
                        {
                            AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append(
                                    "&p2=").append(inputValue).append("&p3=1").append("&p4=0").toString();
                            
                            MainMidlet.saveData(MainMidlet.db_user_info, 6, inputValue.getBytes(), 0, inputValue
                                    .getBytes().length);
                          
                            new HttpRequest(26, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                        } else
                        {
                            //输入的航班号无效
                            MainMidlet.midlet.showInfoMessage("请按照格式输入正确的航班号!", AlertType.INFO, form);
                            return;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    MainMidlet.midlet.showInfoMessage("程序出现异常，请重新输入!", AlertType.INFO, form);
                    return;
                }
                break;           
            case 3:// 提交车辆
                // The plate is not trimmed, so its length check counts spaces. It must be 1 to 10
                // characters, while the engine digits must be exactly 4 after trimming.
                inputValue = inputField.getString();
                int carindex = vehicleTypeGroup.getSelectedIndex();  
                // The selected index picks the matching code; for example the first choice, 小型汽车,
                // gives 02.
                String carType = vehicleTypeCodes[carindex];              
                String carEngine = engineField.getString().trim();
                String hphm ="";
                if( ((inputField.getString()).length() == 0)||((inputField.getString()).length() > 10)){
                	MainMidlet.midlet.showInfoMessage("请按照格式输入正确的车牌号！", AlertType.INFO, form);
                	return;
                }
                if(carEngine.length() != 4)
                {
                	MainMidlet.midlet.showInfoMessage("请按照格式输入正确的车架号码！", AlertType.INFO, form);
                	return;
                }
                try
                {
					// The plate is saved as UTF-8 bytes because it can hold Chinese characters. An
					// unsupported encoding is only logged, and the steps below still run.
					MainMidlet.saveData(MainMidlet.db_user_info, 4, inputValue.getBytes("UTF-8"), 0,inputValue.getBytes("UTF-8").length);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// The engine digits are saved with 12 as the second argument, in the platform
				// default encoding.
				MainMidlet.saveData(MainMidlet.db_user_info, 12, carEngine.getBytes(), 0,(carEngine.getBytes()).length);		
                // p2 carries the plate in the form CouponUtils.toHex returns, while p5 carries the
                // engine digits as typed, trimmed.
                hphm = CouponUtils.toHex(inputField.getString());              
               
                AdCanvas.requestQuery = new StringBuffer().append("p1=").append(MainMidlet.userId).append("&p2=")
                    .append(hphm).append("&p3=").append(carType).append("&p4=").append("0")
                    .append("&p5=").append(engineField.getString().trim()).toString();
                new HttpRequest(5, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
                break;
            case 4:
                // Mode 4 passes the untrimmed text to a new CouponCanvas; an empty field only
                // shows a prompt and leaves the form up.
                String nKeyWord = inputField.getString();
                if ((inputField.getString().length() == 0))
                {
                    MainMidlet.midlet.showInfoMessage("请输入查询条件！", AlertType.INFO, form);
                } else
                {
                	MainMidlet.midlet.setCurrent(new CouponCanvas(nKeyWord));
                }
                break;
            case 5:
                // An empty field keeps the form up with a prompt, and break skips the rest of this
                // branch.
                if ((inputField.getString().length() == 0))
                {
                    MainMidlet.midlet.showInfoMessage("请输入搜索条件", AlertType.INFO, form);
                    break;
                }
                // Raised on each accepted search, before the text is handed to HomeCanvas through
                // MainMidlet.searchText.
                AdCanvas.homeSelection++;
                MainMidlet.searchText = inputField.getString();
                MainMidlet.midlet.setCurrent(new HomeCanvas());
                break;
            }
        }
        if (c == backCommand)
        {
            // Back opens a fresh screen for each mode: the coupon screen with no keyword for mode
            // 4, the home screen for mode 5, and MainMenuCanvas2 with parent for all other modes.
            switch (mode)
            {
            case 4:
                MainMidlet.midlet.setCurrent(new CouponCanvas(null));
                break;
            case 5:
                MainMidlet.midlet.setCurrent(new HomeCanvas());
                break;
            default:
                MainMidlet.midlet.setCurrent(new MainMenuCanvas2(1, parent));
                break;
            }
        }   
    }
    
     // 获取汽车违章
     private String fetch(String urlStr) {
         // Returns the text read, or null on any failure. The input stream and the connection are
         // closed here.
         HttpConnection c = null;
         InputStream is = null;
         InputStreamReader reader = null;        
         // Starts empty, so a reply with no body returns an empty string rather than null.
         StringBuffer sb = new StringBuffer("");
         try
         {
        	 // openConnection can return null, in which case the next call throws and the catch
        	 // below returns null.
        	 c = openConnection(urlStr);
        	 	c.setRequestMethod(HttpConnection.POST); 
                // The plate loses its first character, so the format example 粤BQ1234 is sent as
                // BQ1234. The vehicle type code and the trimmed engine digits come from the same
                // mode 3 fields the form shows.
                String body="method=%E6%9F%A5%E8%AF%A2&jc=%E7%B2%A4&hphm="+inputField.getString().substring(1)+"&hpzl="+vehicleTypeCodes[vehicleTypeGroup.getSelectedIndex()]+"&lxdh="+engineField.getString().trim()+"&image2.x=44&image2.y=10";           
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the byte count of the default-encoded body, the same bytes
                // written to the output stream below.
                c.setRequestProperty("Content-Length", ""+body.getBytes().length);
                c.setRequestProperty("Referer", "http://www.gdgajj.com/cx/wzss/wzss.do");
                OutputStream os=c.openOutputStream();
                os.write(body.getBytes());
                os.flush();
                os.close();           
                is = c.openInputStream();                
                // The reader uses the platform default encoding, and characters are appended one
                // at a time until read returns -1 at end of stream.
                reader = new InputStreamReader ( is );    
                int ch;                 
                while ( (ch = reader.read()) != -1 )
                    {
                        sb.append( (char) ch );
                    }
         } catch(Exception ex){
        	ex.printStackTrace(); 
        	System.out.println(ex); 
        	return null;
         } finally{
          	
         	// Runs on success and on failure; an error while closing is only logged and does not
         	// change the value returned.
         	try{
        		if(is != null){
        			is.close();
        		}
        		if(c != null){
              	    c.close();
        		}
        	}catch(Exception ex)
        	{
        		ex.printStackTrace(); 
        		
        	}
         	
         }
    
      
          
         return sb.toString();   
         
     }      
     // 通过 WAP 网关打开连接，原主机名放在 X-Online-Host 头中
     private static HttpConnection openConnection(String url) {
            String urlWAP;
            String host = null;
            String hostUrl = "http://10.0.0.172:80/";
            String remainder;
            int hostEndIndex;
            int index;
            HttpConnection conn = null;
            try {               
                index = url.indexOf("//");
                // A URL with no // gives null, and so does one with no / after the host part.
                if (index < 0) {
                    return null;
                }
                remainder = url.substring(index + 2, url.length());
                hostEndIndex = remainder.indexOf("/");
                if (hostEndIndex < 0) {
                    return null;
                }
                host = remainder.substring(0, hostEndIndex);
                System.out.println("host="+host);
                remainder = remainder.substring(hostEndIndex + 1, remainder.length());
                urlWAP = hostUrl + remainder;
                System.out.println("urlWAP="+urlWAP);               
                // Opened read-write with timeout exceptions on; the original host part is kept in
                // the X-Online-Host header.
                conn = (HttpConnection) Connector.open(urlWAP, Connector.READ_WRITE, true);
                conn.setRequestProperty("X-Online-Host", host);              
                return conn;
              
            } catch (Exception ex) {               
                ex.printStackTrace();
            }
            // Reached only after a caught exception, so the caller then gets null.
            return null;          
        }
    public void run()
    {
        // Makes up to three fetch attempts and stops at the first non-null text. The reply is kept
        // in the static result field.
        for (int p = 0; p < 3; p++)
        {
            result = fetch("http://www.gdgajj.com/cx/wzss/wzss.do");
            if (result != null) break;
    
        }   
    	// When all attempts fail, an error alert is shown over the form and no new screen is set.
    	if (result == null)
    	{
    	    MainMidlet.midlet.showInfoMessage("网络连接失败，请退出系统，重新进入!", AlertType.ERROR, form);
    	    return;
    	}
    	// On success, the reply text is shown in InfoPageCanvas with parent as its return screen.
    	MainMidlet.midlet.setCurrent(new InfoPageCanvas(7,result, parent));
    }
}
