/*
 * Builds and shows a login form prefilled from stored records, then validates the input and starts
 * a login request. The constructor reads the saved user info, phone and password records and loads
 * two ad images into AdCanvas statics before building the form. commandAction checks the phone and
 * password lengths, stores them in MainMidlet statics and hands a query string to HttpRequest. On
 * cancel it returns to LoginMenuCanvas.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import main.MainMidlet;

/**
* 登录功能处理类
*/
public final class LoginForm implements CommandListener{
       private Form form = null; //登录窗口
       private TextField phoneField = null; //手机号
       private TextField passwordField = null; //密码
       private Command loginCommand = null; //登录按钮
       private Command cancelCommand = null; //取消按钮
   	   /**
   	    * These hold the decoded stored credentials only until the text fields are built; both are
   	    * reset to null afterwards.
   	    */
   	   private String savedPhone= null;
      private String savedPassword= null;
      public LoginForm(){
    	  form = null;
              this.form = new Form("登录窗口");
              try{
            	  
            	  MainMidlet.readData(MainMidlet.db_ad_infoTitle);
            	  AdCanvas.loadingAd=CouponUtils.getAdImage(1,1);
            	  AdCanvas.headerImage=CouponUtils.getAdImage(2,2);
            	  
                  // Record 5 of the user-info store holds the user info text, record 2 the phone
                  // and record 3 the password.
                  byte []userInfoData = MainMidlet.readData(MainMidlet.db_user_info, 5);
                  byte []phoneData = MainMidlet.readData(MainMidlet.db_user_info, 2);
                  byte []passwordData = MainMidlet.readData(MainMidlet.db_user_info, 3);
                  savedPhone= null;
              	  savedPassword= null;
                  // A record of two bytes or fewer counts as empty, so userInfo becomes an empty
                  // string and is still a string when it is URL-encoded into the login query.
                  if (userInfoData.length > 2)
                  {
                	  try{
                		  AdCanvas.userInfo = new String(userInfoData, 0, userInfoData.length, "UTF-8");
                	  }catch(Exception e){
                		  e.printStackTrace();
                		  AdCanvas.userInfo = "";
                	  }
                 }else{
                	 AdCanvas.userInfo = "";
                 }
                 
                 // The phone and password prefill only when both records pass the length check; if
                 // either decode fails both are reset, so the form never shows one without the
                 // other.
                 if (phoneData.length > 2 && passwordData.length > 2)
                 {
                	   try{
                	   	 savedPhone = new String(phoneData, 0, phoneData.length, "UTF-8");
                	   	 savedPassword = new String(passwordData, 0, passwordData.length, "UTF-8");
                	   }catch(Exception e){
                		   e.printStackTrace();
                		   savedPhone= null;
                	   	   savedPassword= null;
                	   }
            	  }
            	  
              }catch(Exception e){
            	  savedPhone= null;
              	  savedPassword= null;
              	AdCanvas.userInfo = "";
            	  e.printStackTrace();
              }
              // A null initial value gives an empty field; each field accepts at most 20
              // characters.
              this.phoneField = new TextField("手机号:\n",savedPhone,20, TextField.PHONENUMBER);
              this.passwordField = new TextField("密码:\n",savedPassword,20,TextField.PASSWORD);
              
              savedPhone=null;
              savedPassword=null;
              	this.loginCommand = new Command("登录", Command.OK, 1);
              this.cancelCommand = new Command("取消", Command.BACK, 1);
              this.form.addCommand(loginCommand);
              this.form.addCommand(cancelCommand);
              this.form.append(phoneField);
              this.form.append(passwordField);
             
              // The form is its own listener and is shown at once, so constructing a LoginForm is
              // enough to display it.
              this.form.setCommandListener(this);
              MainMidlet.midlet.setCurrent( this.form);
       }
       
       /**
       * 处理操作按键的响应
       */
       public final void commandAction(Command c, Displayable d)
       {
              if (c == loginCommand)
              {
                     String phoneStr = null;
                     String pwdStr = null;
                     //弹出提示：请输入11位手机号码!
                     phoneStr = phoneField.getString().trim();
                     pwdStr = passwordField.getString().trim();
                     // Lengths are checked after trimming, so surrounding spaces do not count. The
                     // phone must be exactly 11 characters and the password 6 to 16. A failed
                     // check shows an info alert over the form and sends nothing.
                     if (phoneStr.length() != 11)
                     {
                            MainMidlet.midlet.showInfoMessage("请输入正确的11位手机号码!", AlertType.INFO, this.form);
                            return;
                     }
                     if (pwdStr.length() < 6 || pwdStr.length() > 16)
                     {
                     	 // 弹出提示：请输入正确的6-16位密码!
                            MainMidlet.midlet.showInfoMessage("请输入正确的6-16位密码!", AlertType.INFO, this.form);
                            return;
                     }
                     MainMidlet.userPhone = phoneStr;
                     MainMidlet.userPW = pwdStr;
                     // 进行登录处理
                     AdCanvas.requestQuery = null;
                     // Phone, password and user info are URL-encoded; the ad version, channel code
                     // and version number are appended as they are.
                     AdCanvas.requestQuery = "p1=" + CouponUtils.urlEncode(phoneStr) +
                     							"&p2=" + CouponUtils.urlEncode(pwdStr) +
                     							"&p3="+MainMidlet.curAdVer+
                     							"&p4="+AdCanvas.channelCode+                     								
                     							"&p5="+CouponUtils.urlEncode(AdCanvas.userInfo)+
                     							"&p6="+AdCanvas.versionNumber;
                     // Request type 1 carries the login query with the form as its screen; the
                     // shared query static is cleared once the request object has received it.
                     new HttpRequest(1, AdCanvas.requestQuery, this.form);
                     AdCanvas.requestQuery = null;
              }
              if (c == cancelCommand){
            	  MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
              }
       }
       
}
