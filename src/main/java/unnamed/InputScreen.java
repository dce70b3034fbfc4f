/*
 * Builds and handles thirteen kinds of text-entry screen, chosen by the constructor's mode
 * argument (0 to 12). Each mode builds a Form or a TextBox, attaches OK and back commands to this
 * listener and makes the screen current at once. commandAction then checks the text for the same
 * mode, packs it into AdCanvas.requestQuery as p1, p2 and so on, and creates an HttpRequest with
 * the current screen, or shows an info alert when the input is bad. The page-number modes pass
 * control to requestPage, which picks a query from pageKind and reads the page index set in
 * MainMidlet. Screens share static state in AdCanvas and MainMidlet.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.MainMidlet;

/**
 * One instance serves one screen, and constructing it also displays it, so callers need nothing
 * more than new. Runnable is used only by mode 6, whose submit runs on its own thread.
 */
public final class InputScreen implements CommandListener
								,Runnable {
	/**
	 * Return target for info alerts. Many branches of commandAction replace it with the current
	 * displayable just before an alert, and modes 3 and 8 pass it to MainMenuCanvas2 on back.
	 */
	private Displayable previousScreen = null; 
	/**
	 * Set only in modes 2, 11 and 12, and read only by their back command.
	 */
	private Displayable backScreen;
	/**
	 * Picks both the screen built by the constructor and the branch taken in commandAction. Values
	 * outside 0 to 12 build nothing.
	 */
	private int mode = 0;
	private Form form = null;
	/**
	 * What this field holds depends on the mode: the new nickname (0), the old password (1), the
	 * key (3), the page number (5, 7, 10 to 12) or the holder name (8).
	 */
	private TextField primaryField;
	/**
	 * Used only in modes 0, 1 and 8. In mode 0 it is the read-only old nickname.
	 */
	private TextField secondaryField;
	/**
	 * Used only in modes 1 and 8.
	 */
	private TextField tertiaryField;
	/**
	 * Text source for modes 2, 4, 6 and 9. It stays null in the other modes.
	 */
	private TextBox textBox = null;
	private Command okCommand;
	private Command backCommand;
	/**
	 * Created only in mode 8. In other modes it stays null.
	 */
	private Command helpCommand;
	/**
	 * Result of the last hasInvalidChars check. It is always reassigned before it is read.
	 */
	private boolean invalid = true;
	/**
	 * Passed unchanged to requestPage to choose which list to page through.
	 */
	private int pageKind = 0;
	/**
	 * These three fields are prefilled from storage in mode 8. On submit, holderName and
	 * plateNumber are overwritten with their hex forms.
	 */
	private String holderName = null;
	private String plateNumber = null; 
	private String policyNumber = null;

	/**
	 * screen is the caller's displayable and is stored as the return target. Mode 4 stores it in
	 * AdCanvas.returnScreen instead. kind is used only later, by requestPage.
	 */
	public InputScreen(int mode, Displayable screen,int kind) {
		this.mode = mode;
		this.pageKind = kind;
		switch(mode) {
		case 0 :
			this.previousScreen = screen; 
			form = new Form("修改昵称");
			String str = null;
			// The label is taken from its sixth character on. If labelList[1] is missing or
			// shorter than five characters, the exception is printed and the old-nickname field
			// starts empty.
			try {
				str = AdCanvas.labelList[1].substring(5,AdCanvas.labelList[1].length());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Display only: UNEDITABLE keeps the old nickname from being changed. The input field
			// below allows up to 20 characters, but commandAction accepts at most 10.
			secondaryField = new TextField("旧昵称:\r\n",str,20,TextField.UNEDITABLE);
			primaryField = new TextField("新昵称:\r\n",null,20,TextField.ANY);
			form.append(secondaryField);
			form.append(primaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 1 :
			this.previousScreen = screen;
			form = new Form("修改密码");
			// The 16-character limit on these password fields matches the 6 to 16 range checked on
			// submit.
			primaryField = new TextField("旧密码:\r\n",null,16,TextField.PASSWORD);
			secondaryField = new TextField("新密码:\r\n",null,16,TextField.PASSWORD);
			tertiaryField = new TextField("再输入新密码:\r\n",null,16,TextField.PASSWORD);
			form.append(primaryField);
			form.append(secondaryField);
			form.append(tertiaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 2:
			this.previousScreen = screen; 
			// Mode 2 keeps the caller in both fields. Its back command uses backScreen.
			backScreen = screen; 
			textBox = new TextBox("意见反馈",null,150,TextField.ANY);
			okCommand = new Command("提交",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			textBox.addCommand(okCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			MainMidlet.midlet.setCurrent(textBox);
			break;
		case 3 :
			this.previousScreen = screen;
			form = new Form("快乐密钥");
			primaryField = new TextField("请输入快乐密钥:\r\n",null,30,TextField.ANY);
			String s = "";
			s = s +
			"\r\n"+
			"1、快乐密钥用于激活示例电台车主宝典赞助商定制栏目及会员功能。"+"\r\n"+
			"2、快乐密钥由赞助商向所属之特定会员发放。"+"\r\n"+
			"3、最终解释权归示例传媒所有。";
			StringItem item = new StringItem("",s);
			form.append(primaryField);
			form.append(item);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 4 :
			form = new Form("留言");
			// Mode 4 keeps its return target in the shared AdCanvas.returnScreen, and its back
			// command reads it from there.
			AdCanvas.returnScreen = screen;
			textBox = new TextBox("请输入留言",null,150,TextField.ANY);
			okCommand = new Command("提交",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			textBox.addCommand(okCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			MainMidlet.midlet.setCurrent(textBox);
			break;
		case 5 :
			this.previousScreen = screen; 
			form = new Form("输入页码");
			// NUMERIC keeps the entry to digits. The 20-character limit is wider than the nine
			// characters commandAction accepts.
			primaryField = new TextField("","",20,TextField.NUMERIC);
			form.append(primaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 6:
			this.previousScreen = screen; 
			textBox = new TextBox("短信报料",null,150,TextField.ANY);
			okCommand = new Command("提交",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			textBox.addCommand(okCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			MainMidlet.midlet.setCurrent(textBox);
			break;
		case 7:
			this.previousScreen = screen; 
			form = new Form("输入页码");
			primaryField = new TextField("","",20,TextField.NUMERIC);
			form.append(primaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 8 :
			this.previousScreen = screen;
			// Loaded before the fields are built so they start with the last submitted values.
			loadSavedInfo();
			form = new Form("理赔查询");
			primaryField = new TextField("被保险人姓名:\r\n",holderName,20,TextField.ANY);
			secondaryField = new TextField("车牌号码:\r\n",plateNumber,20,TextField.ANY);
			tertiaryField = new TextField("保单号码:\r\n",policyNumber,50,TextField.ANY);
			// The listener matches commands by identity, so CANCEL and ITEM only affect where the
			// device places them. The query still runs on okCommand.
			okCommand = new Command("查询",Command.CANCEL,0);
			backCommand = new Command("返回",Command.ITEM,0);
			helpCommand = new Command("帮助",Command.ITEM,1);
			String help = "\r\n"+"ACME提供数据支持,仅供ACME客户使用";
			StringItem itemHelp = new StringItem("",help);
			form.append(primaryField);
			form.append(secondaryField);
			form.append(tertiaryField);
			form.append(itemHelp);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.addCommand(helpCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 9:
			this.previousScreen = screen; 
			textBox = new TextBox("请输入您要咨询的问题",null,150,TextField.ANY);
			okCommand = new Command("提交",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			textBox.addCommand(okCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			MainMidlet.midlet.setCurrent(textBox);
			break;
		case 10:
			this.previousScreen = screen; 
			form = new Form("输入页码");
			primaryField = new TextField("","",20,TextField.NUMERIC);
			form.append(primaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 11:
			this.previousScreen = screen; 
			backScreen = screen;
			form = new Form("输入页码");
			primaryField = new TextField("","",20,TextField.NUMERIC);
			form.append(primaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);
			break;
		case 12:
			this.previousScreen = screen; 
			backScreen = screen;
			// Mode 12 builds the same screen as mode 11. It then falls into default, which only
			// breaks.
			form = new Form("输入页码");
			primaryField = new TextField("","",20,TextField.NUMERIC);
			form.append(primaryField);
			okCommand = new Command("确定",Command.OK,0);
			backCommand = new Command("返回",Command.BACK,0);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			MainMidlet.midlet.setCurrent(form);			
		default :
			break;
		}
	}

	/**
	 * The command is compared by identity against okCommand, backCommand and helpCommand. These
	 * are three separate ifs, so only the one matching c acts.
	 */
	public final void commandAction(Command c,Displayable d) {
		if(c == okCommand) {
			switch(this.mode) {
			case 0 :
				String raw = null;
				String hexName = null;
				try {
					// After trimming, the nickname must be 1 to 10 characters and at most 30 UTF-8
					// bytes. For example, ten Chinese characters are 30 bytes and pass, while
					// eleven ASCII letters fail on length. The break inside try leaves the switch.
					raw = primaryField.getString().trim();
					if(raw.length() == 0 || (raw.length()>10 || raw.getBytes("UTF-8").length>30)) {
						MainMidlet.midlet.showInfoMessage("请输入10位以内字符昵称!",AlertType.INFO,previousScreen);
						break;
					}
					// The nickname is hex-encoded before it goes into the query. The HttpRequest
					// object is not kept.
					hexName = CouponUtils.toHex(raw);
					AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+hexName;
					new HttpRequest(10,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());				
				} catch(Exception e) {
					e.printStackTrace();
				}	
				break;
			case 1 :
				String oldPassword = null;
				String newPassword = null;
				String rePassword = null;
				oldPassword = primaryField.getString().trim();
				newPassword = secondaryField.getString().trim();
				rePassword = tertiaryField.getString().trim();
				// Only the new password's length is range-checked (6 to 16 characters). The old
				// password may be empty.
				if(newPassword == null || oldPassword == null || rePassword == null || newPassword.length() > 16 || newPassword.length() < 6) {
					this.previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入6-16位密码!",AlertType.INFO,previousScreen);
					break;
				}
				if(newPassword.equals(rePassword)) {
					// The passwords are URL-encoded, not hex-encoded as the free-text modes are.
					AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+CouponUtils.urlEncode(oldPassword)+"&p3="+CouponUtils.urlEncode(newPassword);
					MainMidlet.userPW = newPassword; // 服务器确认修改后才保存到手机
					new HttpRequest(9,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
				} else {
					this.previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("两次密码不一致，请重输!",AlertType.INFO,previousScreen);
				}
				break;
			case 2: //意见反馈
				String content = null;
				String opinion = null;
				String subID = null;
				opinion = textBox.getString().trim();
				// The text is hex-encoded before the emptiness test. Empty text only leads to the
				// alert, and p3 is always "0".
				content = CouponUtils.toHex(opinion);
				if(opinion.length() != 0) {
					subID = "0";
					AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+content+"&p3="+subID;
					new HttpRequest(23,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
				} else {
					this.previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入反馈建议",AlertType.INFO,previousScreen); 
				}
				break;
			case 3: //快乐密钥
				String key = null;		
				key = primaryField.getString().trim();
				// Emptiness is checked on the untrimmed text. A key of only spaces passes here,
				// then fails the 20-character test below and gets the same alert.
				if(primaryField.getString().length() != 0) {
					this.invalid = CouponUtils.hasInvalidChars(key,1);
					if(!this.invalid) {
						try {
							// Requiring 20 characters and also 20 UTF-8 bytes means every
							// character must be single-byte. Twenty ASCII characters pass, while a
							// key with one Chinese character among its 20 has 22 bytes and fails.
							if(key.length() == 20 && key.getBytes("UTF-8").length == 20) {
								AdCanvas.requestQuery = null;
								// The key goes into the query unencoded. p3 carries
								// AdCanvas.userInfo.
								AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+key+"&p3="+AdCanvas.userInfo;
								@SuppressWarnings("unused")
								HttpRequest vip_action = new HttpRequest(34,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
								// The shared query is cleared once it has been handed to
								// HttpRequest.
								AdCanvas.requestQuery = null;		
							} else {
								previousScreen = MainMidlet.midlet.getCurrent();
								MainMidlet.midlet.showInfoMessage("请输入正确的密钥！",AlertType.INFO,previousScreen);
								break;
							}				
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							previousScreen = MainMidlet.midlet.getCurrent();
							MainMidlet.midlet.showInfoMessage("程序出现错误请重新输入！",AlertType.INFO,previousScreen);
							break;
						}
					} else {
						previousScreen = MainMidlet.midlet.getCurrent();
						MainMidlet.midlet.showInfoMessage("请输入正确的密钥！",AlertType.INFO,previousScreen);
						break;
					}		
				} else {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的密钥！",AlertType.INFO,previousScreen);
					break;
				}
				break;
			case 4 :
				String message = null;
				String hexMessage = null;
				String hexForum = null;
				// p4 is always sent as 0.
				int aid = 0;			
				message = textBox.getString().trim();
				if(message.length() == 0) {
					this.previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("内容不能为空，请输入内容",AlertType.INFO,previousScreen);
					break;
				}
				hexMessage = CouponUtils.toHex(message);
				AdCanvas.requestQuery = null;
				// The forum name comes from shared state in AdCanvas and is hex-encoded like the
				// message.
				hexForum = CouponUtils.toHex(AdCanvas.selectedForumName);
				AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+hexForum+"&p3="+hexMessage+"&p4="+aid;
				new HttpRequest(17,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
				AdCanvas.requestQuery = null;
				break;
			case 5 : //翻页
				String pageStr = null;
				pageStr = primaryField.getString();
				if(primaryField.getString().length() == 0) {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码！",AlertType.INFO,previousScreen);
					break;
				}
				// Rejects input that hasInvalidChars flags, or anything longer than nine
				// characters. Nine digits keep Integer.parseInt inside int range, since 999999999
				// is below 2147483647.
				invalid = CouponUtils.hasInvalidChars(pageStr,1) || pageStr.length() > 9;
				if(!invalid) {
					int page = Integer.parseInt(pageStr);
					// The user enters a 1-based page and it is stored 0-based. For example, with
					// MaxPage 5, entering 3 sets Page to 2 and requests it, while entering 6 shows
					// the maximum-page alert.
					if(page > 0 && page <= MainMidlet.MaxPage) {					
						page = page-1;
						MainMidlet.Page = page;
						// requestPage reads MainMidlet.Page, so Page must be set before this call.
						requestPage(pageKind);
					} else {
						previousScreen = MainMidlet.midlet.getCurrent();
						MainMidlet.midlet.showInfoMessage("当前的最大页码为"+MainMidlet.MaxPage,AlertType.INFO,previousScreen);
					}
					AdCanvas.requestQuery = null;		
				} else {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码",AlertType.INFO,previousScreen);
					break;
				}
				break;
			case 6 : //短信报料
				// The send runs on a new thread so that commandAction returns while
				// SmsSender.sendSms runs. The thread's work is in run.
				Thread sentMessage = new Thread(this); 
				sentMessage.start();
				break;
			case 7 : //翻页
				String pageStr2 = null;
				pageStr2 = primaryField.getString();
				if(primaryField.getString().length() == 0) {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				// The page check repeats mode 5's: one to nine characters, then a 1-based range
				// against MaxPage.
				invalid = CouponUtils.hasInvalidChars(pageStr2,1) || pageStr2.length() > 9;
				if(!invalid) {
					int page = Integer.parseInt(pageStr2);
					if(page > 0 && page <= MainMidlet.MaxPage) {					
						page = page-1;
						MainMidlet.Page = page;
						requestPage(pageKind);
					} else {
						previousScreen = MainMidlet.midlet.getCurrent();
						MainMidlet.midlet.showInfoMessage("当前的最大页码为"+MainMidlet.MaxPage,AlertType.INFO,previousScreen);
					}
					AdCanvas.requestQuery = null;		
				} else {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				break;				
			case 8 : //理赔查询
				String hexHolder = null;
				// Captured once here and used for every alert in this branch.
				this.previousScreen = MainMidlet.midlet.getCurrent();
				holderName = primaryField.getString().trim();
				// The name must be 1 to 10 characters and the plate 4 to 10 characters, both after
				// trimming.
				if(holderName.length() == 0 || holderName.length() > 10) {
					MainMidlet.midlet.showInfoMessage("请输入正确的姓名！",AlertType.INFO,previousScreen);
					break;
				}
				plateNumber = secondaryField.getString().trim();
				if(plateNumber.length() == 0 || plateNumber.length() < 4 || plateNumber.length() > 10) {
					MainMidlet.midlet.showInfoMessage("请按照格式输入正确的车牌号!",AlertType.INFO,previousScreen);
					break;
				}
				policyNumber = tertiaryField.getString().trim();
				boolean policyInvalid = false;
				// The policy number must pass hasInvalidChars with flag 0 and then be 1 to 50
				// characters.
				if(policyNumber != null) policyInvalid = CouponUtils.hasInvalidChars(policyNumber,0);
				if(policyInvalid) MainMidlet.midlet.showInfoMessage("请输入正确的保单号码！",AlertType.INFO,previousScreen);
				else {
					if(policyNumber.length() > 50 || policyNumber.length() == 0) {
						MainMidlet.midlet.showInfoMessage("请输入正确的保单号码！",AlertType.INFO,previousScreen);
						break;
					} 			
					System.out.println("数据正常");			
					try {
						// Records 9, 10 and 11 are the ones loadSavedInfo reads, so the next mode
						// 8 screen starts with these values. A failed save is printed and the
						// query is still sent.
						MainMidlet.saveData(MainMidlet.db_user_info,9,holderName.getBytes("UTF-8"),0,holderName.getBytes("UTF-8").length);
						MainMidlet.saveData(MainMidlet.db_user_info,10,plateNumber.getBytes("UTF-8"),0,plateNumber.getBytes("UTF-8").length);
						MainMidlet.saveData(MainMidlet.db_user_info,11,policyNumber.getBytes(),0,policyNumber.getBytes().length);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The hex forms replace the fields' values after saving, so storage keeps the
					// plain text. The policy number is sent unencoded and p5 is always 0.
					hexHolder = CouponUtils.toHex(holderName);
					holderName = hexHolder;
					plateNumber = CouponUtils.toHex(plateNumber);
					AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+plateNumber+"&p3="+policyNumber+"&p4="+hexHolder+"&p5=0";
					new HttpRequest(42,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
				} 
				break;
			case 9 : //咨询
				String question = null;
				String subId = null;
				String questionCin = null;
				questionCin = textBox.getString().trim();
				// Handled like mode 2, but the request is sent with a different code.
				question = CouponUtils.toHex(questionCin);
				if(questionCin.length() != 0) {
					subId = "0";
					AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+question+"&p3="+subId;
					new HttpRequest(39,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
				} else {
					this.previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入您要咨询的问题",AlertType.INFO,previousScreen);
					break;
				}
				break;
			case 10 : //翻页
				String pageStr4 = null;
				pageStr4 = primaryField.getString();
				if(primaryField.getString().length() == 0) {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				invalid = CouponUtils.hasInvalidChars(pageStr4,1) || pageStr4.length() > 9;
				if(!invalid) {
					// Same check as mode 5, applied to MainMidlet.Page and MaxPage.
					int page5 = Integer.parseInt(pageStr4);
					if(page5 > 0 && page5 <= MainMidlet.MaxPage) {					
						page5 = page5-1;
						MainMidlet.Page = page5;
						requestPage(pageKind);
					} else {
						previousScreen = MainMidlet.midlet.getCurrent();
						MainMidlet.midlet.showInfoMessage("当前的最大页码为"+MainMidlet.MaxPage,AlertType.INFO,previousScreen);
					}
					AdCanvas.requestQuery = null;		
				} else {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				break;
			case 11 : //翻页
				String pageStr5 = null;
				pageStr5 = primaryField.getString();
				if(primaryField.getString().length() == 0) {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				invalid = CouponUtils.hasInvalidChars(pageStr5,1) || pageStr5.length() > 9;
				if(!invalid) {
					int page5 = Integer.parseInt(pageStr5);
					// Modes 11 and 12 page against PICCMaxPage and store the 0-based result in
					// PICCPage, not Page.
					if(page5 > 0 && page5 <= MainMidlet.PICCMaxPage) {					
						page5 = page5-1;
						MainMidlet.PICCPage = page5;
						requestPage(pageKind);
					} else {
						previousScreen = MainMidlet.midlet.getCurrent();
						MainMidlet.midlet.showInfoMessage("当前的最大页码为"+MainMidlet.PICCMaxPage,AlertType.INFO,previousScreen);
					}
					AdCanvas.requestQuery = null;		
				} else {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				break;
			case 12 : //翻页
				String pageStr6 = null;
				pageStr6 = primaryField.getString();
				if(primaryField.getString().length() == 0) {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					break;
				}
				invalid = CouponUtils.hasInvalidChars(pageStr6,1) || pageStr6.length() > 9;
				if(!invalid) {
					int page5 = Integer.parseInt(pageStr6);
					if(page5 > 0 && page5 <= MainMidlet.PICCMaxPage) {					
						page5 = page5-1;
						MainMidlet.PICCPage = page5;
						requestPage(pageKind);
					} else {
						previousScreen = MainMidlet.midlet.getCurrent();
						MainMidlet.midlet.showInfoMessage("当前的最大页码为"+MainMidlet.PICCMaxPage,AlertType.INFO,previousScreen);
					}
					AdCanvas.requestQuery = null;		
				} else {
					previousScreen = MainMidlet.midlet.getCurrent();
					MainMidlet.midlet.showInfoMessage("请输入正确的页码!",AlertType.INFO,previousScreen);
					// Mode 12 falls into default, which only breaks.
					break;
				}
			default :
				break;
			}
		}
		// Modes 0, 1, 5 and 7 have no case here, so they take the default and go to
		// AdCanvas.returnScreen.
		if(c == backCommand) {
			switch(mode) {
			case 2 :
				MainMidlet.midlet.setCurrent(backScreen);
				break;
			case 3:  //快乐密钥
				// A new MainMenuCanvas2 is built with previousScreen. After an alert in this mode,
				// previousScreen holds the screen that was current at that time.
				MainMidlet.midlet.setCurrent(new MainMenuCanvas2(0,previousScreen));
				break;
			case 4:
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
				break;
			case 6 :  //短信报料
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);	
				break;
			case 8 : //理赔查询
				MainMidlet.midlet.setCurrent(new MainMenuCanvas2(1,previousScreen));
				break;			
			case 9 : //咨询
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);	
				break;
			case 10 : //翻页
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);	
				break;
			case 11 : //翻页
				// Modes 11 and 12 return to the caller kept in backScreen by the constructor.
				MainMidlet.midlet.setCurrent(backScreen);	
				break;
			case 12 : //翻页
				MainMidlet.midlet.setCurrent(backScreen);	
				break;	
			default :
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
				break;
			}
		}
		if(c == this.helpCommand) {
			// helpCommand exists only in mode 8. The fixed text is shown in an InfoPageCanvas that
			// returns to the current screen.
			String s ="测试目前以下4点需要ACME确认："+"\r\n"+
			"1:被保险人姓名、车牌号码、保单号码在查询理赔进度之中，需要三者全部输入方可查询到结果，还是任意输入一项均可查询到结果。"+"\r\n"+
			"2:我方需要一个参考的保单号码.即数据格式.[具有代表性的保单号码参考]"+"\r\n"+
			"3:帮助内容:理赔说明的文字内容"+"\r\n"+
			"4:本功能的接口问题.需要尽快安排技术接口人."+"\r\n";
			MainMidlet.midlet.setCurrent(new InfoPageCanvas(27,s,MainMidlet.midlet.getCurrent()));
		} 
	}
	/**
	 * 短信报料
	 */
	public final void run() {
		// Runs on the thread started by mode 6's OK command. The untrimmed text is sent, and blank
		// text only shows a prompt. In that case previousScreen keeps the value set by the
		// constructor.
		String recipientMPN = "1060000000";
		String message = textBox.getString();
		if(textBox.getString().trim().length() != 0 ) {
			boolean sendResult = SmsSender.sendSms(message,recipientMPN,0); 
			// Read after the send returns, so the alert returns to whatever screen is current by
			// then.
			previousScreen = MainMidlet.midlet.getCurrent();
			if(!sendResult) {
				MainMidlet.midlet.showInfoMessage("发送失败！",AlertType.INFO,previousScreen);	 
			}	
			else MainMidlet.midlet.showInfoMessage("发送成功！",AlertType.INFO,previousScreen);	 
		} else MainMidlet.midlet.showInfoMessage("请输入内容！",AlertType.INFO,previousScreen);
	}
	/**
	 * 加载保存的信息
	 */
	private void loadSavedInfo() {
		// A record of two bytes or fewer leaves its field null, so the TextField starts empty. A
		// null result from readData throws here, and any exception resets all three fields to
		// null.
		byte[] holderData = null;
		byte[] plateData = null;
		byte[] policyData = null;
		try {
			holderData = MainMidlet.readData(MainMidlet.db_user_info,9);
			plateData = MainMidlet.readData(MainMidlet.db_user_info,10);
			policyData = MainMidlet.readData(MainMidlet.db_user_info,11);
			if(holderData.length > 2) holderName = new String(holderData,0,holderData.length,"UTF-8");	
			if(plateData.length > 2) plateNumber = new String(plateData,0,plateData.length,"UTF-8");
			if(policyData.length > 2) policyNumber = new String(policyData,0,policyData.length,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			holderName = null;
			plateNumber = null;
			policyNumber = null;
		}
	}
	/**
	 * 序号翻页
	 */
	static void requestPage(int kind) {
		// kind selects the query. Kinds 0, 5, 6, 7, 9 and 12 send MainMidlet.Page, and kinds 13
		// and 14 send PICCPage. commandAction sets both values 0-based just before calling. Kinds
		// 1 to 4, 8, 10 and 11 send nothing, and any other value falls to default.
		switch(kind) {
		case 0 :
			// Kind 0 pages the forum held in AdCanvas.selectedForumHex.
			AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+AdCanvas.selectedForumHex+"&p3="+MainMidlet.Page+"&p4=0";
			new HttpRequest(16,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			break;
		case 1 :
			break;
		case 2 :
			break; 
		case 3 :
			break; 
		case 4 :
			break; 
		case 5 :
			 // Kinds 5 and 7 build the same query from HomeCanvas state and MainMidlet.adsVer, and
			 // differ only in the request code.
			 AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+HomeCanvas.selectedCode+"&p3="+HomeCanvas.promoText+"&p4="+MainMidlet.adsVer+"&p5="+MainMidlet.Page+"&p6=0";
			 new HttpRequest(29,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			break;
		case 6 :
			 AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+MainMidlet.Page+"&p3=0";
			 new HttpRequest(24,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			break;
		case 7 :
			 AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+HomeCanvas.selectedCode+"&p3="+HomeCanvas.promoText+"&p4="+MainMidlet.adsVer+"&p5="+MainMidlet.Page+"&p6=0";
			 new HttpRequest(15,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			break;  
		case 8:
			break;
		case 9:
			 AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+MainMidlet.Page+"&p3=0";
			 // Kind 9 sends the same query with one of two request codes, chosen by whether
			 // QuizScreen.selectedMenuIndex is 0.
			 if(QuizScreen.selectedMenuIndex==0) {
				 new HttpRequest(33,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			 } else {
				 new HttpRequest(35,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			 }
			break;
		case 10 :
			break;
		case 11 :
			break;
		case 12:
			AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+MainMidlet.Page+"&p3=0";
			new HttpRequest(36,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			break;
		case 13 :
			AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+MainMidlet.PICCPage+"&p3=0";
			new HttpRequest(37,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
			break;
		case 14 :
			AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+MainMidlet.PICCPage+"&p3=0";
			// Kind 14 falls into default, which only breaks.
			new HttpRequest(38,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
		default :
			break;
		}
	}
}
