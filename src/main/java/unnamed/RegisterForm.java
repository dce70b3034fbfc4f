/*
 * Shows a registration form for phone, password, confirmation and nickname, checks the input on
 * submit, and starts an HttpRequest that carries it as a query string. The constructor first loads
 * ad images and stored user info into AdCanvas fields, then builds the form and makes it current.
 * Submitting fills the device id fields from CouponUtils.getPlatform before submit runs. submit
 * checks the fields, saves phone and password on MainMidlet and composes AdCanvas.requestQuery.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import main.MainMidlet;

public final class RegisterForm implements CommandListener {
	private Form form = null;
	private TextField phoneField = null;
	private TextField passwordField = null;
	private TextField confirmField = null;
	private TextField nicknameField = null;
	private Command submitCommand = null;
	private Command backCommand = null;
	private String hintText = "手机号码为必填，昵称可以不填，为了保障你的合法权益,请输入真实手机号码.";
	private String deviceIdType = null;
	private String deviceId = null;

	public RegisterForm() {
		try {
			MainMidlet.readData(MainMidlet.db_ad_infoTitle);
			AdCanvas.loadingAd = CouponUtils.getAdImage(1, 1);
			AdCanvas.headerImage = CouponUtils.getAdImage(2, 2);
			byte[] userInfoBytes = null;
			// User info is kept only when more than two bytes are stored. Shorter data, or any
			// exception while loading, leaves an empty string, which later goes out as p9.
			if ((userInfoBytes = MainMidlet
					.readData(MainMidlet.db_user_info, 5)).length > 2) {
				AdCanvas.userInfo = new String(userInfoBytes, 0,
						userInfoBytes.length, "UTF-8");
			} else {
				AdCanvas.userInfo = "";
			}
		} catch (Exception e) {
			AdCanvas.userInfo = "";
			e.printStackTrace();
		}
		this.form = new Form("注册窗口");
		this.phoneField = new TextField("手机号码:\n", null, 20, TextField.PHONENUMBER);
		this.passwordField = new TextField("密码（6-16位）:\n", null, 16,
				TextField.PASSWORD);
		this.confirmField = new TextField("新密码确认\n", null, 16,
				TextField.PASSWORD);
		this.nicknameField = new TextField("昵称:\n", null, 20, TextField.ANY);
		StringItem hintItem = new StringItem("", this.hintText);
		this.submitCommand = new Command("注册", Command.OK, 1);
		this.backCommand = new Command("返回", Command.BACK, 1);
		this.form.append(this.phoneField);
		this.form.append(this.passwordField);
		this.form.append(this.confirmField);
		this.form.append(this.nicknameField);
		this.form.append(hintItem);
		this.form.addCommand(this.submitCommand);
		this.form.addCommand(this.backCommand);
		this.form.setCommandListener(this);
		MainMidlet.midlet.setCurrent(this.form);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.submitCommand) {
			this.deviceIdType = null;
			// Both paths end in submit. When getPlatform throws, fixed fallback values are used
			// instead.
			try {
				this.deviceIdType = "IMEI";
				this.deviceId = CouponUtils.getPlatform();
			} catch (Exception e) {
				this.deviceIdType = "IEMI";
				this.deviceId = "getPlatForm";
				e.printStackTrace();
				this.submit();
				return;
			}
			this.submit();
		}
		if (c == this.backCommand) {
			MainMidlet.midlet.setCurrent(new LoginMenuCanvas());
		}
	}

	private void submit() {
		// Overlong values are cut: a 120-character id becomes its first 98 characters, and a
		// 30-character type its first 24.
		if (this.deviceId != null && this.deviceId.length() > 99) {
			this.deviceId = this.deviceId.substring(0, 98);
		}
		if (this.deviceIdType != null && this.deviceIdType.length() > 25) {
			this.deviceIdType = this.deviceIdType.substring(0, 24);
		}
		// All fields are trimmed before checking, so a password typed as "  12345 " counts as 5
		// characters and is rejected.
		String nickname = this.nicknameField.getString().trim();
		String password = this.passwordField.getString().trim();
		String confirm = this.confirmField.getString().trim();
		String phone = this.phoneField.getString().trim();
		// The checks run in order: phone, password length, confirmation, then nickname. The first
		// failure shows its message and stops submission.
		if (phone.length() != 11) {
			MainMidlet.midlet.showInfoMessage("请输入正确的11位手机号码!",
					AlertType.INFO, this.form);
			return;
		} else if (password.length() < 6 || password.length() > 16) {
			MainMidlet.midlet.showInfoMessage("请输入正确的6-16位密码!",
					AlertType.INFO, this.form);
			return;
		} else if (!password.equals(confirm)) {
			MainMidlet.midlet.showInfoMessage("两次密码不一致，请重输!",
					AlertType.INFO, this.form);
			return;
		} else {
			try {
				// The nickname may have at most 10 characters and 30 UTF-8 bytes. An encoding
				// exception here is only printed, and registration goes on.
				if (nickname.length() > 10
						|| nickname.getBytes("UTF-8").length > 30) {
					MainMidlet.midlet.showInfoMessage("你输入10位以内字符昵称!",
							AlertType.INFO, MainMidlet.midlet.getCurrent());
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			MainMidlet.userPhone = phone;
			MainMidlet.userPW = password;
			nickname = CouponUtils.toHex(nickname);
			// The nickname goes through toHex, while phone, password and user info are
			// URL-encoded. p5 and p6 both carry the id type.
			AdCanvas.requestQuery = "p1=" + nickname + "&p2=" + CouponUtils.urlEncode(phone) + "&p3="
					+ CouponUtils.urlEncode(password) + "&p4=" + this.deviceId + "&p5="
					+ this.deviceIdType + "&p6=" + this.deviceIdType + "&p7="
					+ MainMidlet.curAdVer + "&p8=" + AdCanvas.channelCode
					+ "&p9=" + CouponUtils.urlEncode(AdCanvas.userInfo) + "&p10="
					+ AdCanvas.versionNumber;
			new HttpRequest(2, AdCanvas.requestQuery, MainMidlet.midlet
					.getCurrent());
		}
	}
}
