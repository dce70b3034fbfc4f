/*
 * Finds in AdCanvas.dbBlobB the survey whose type equals Navigator.selectedItemId, builds a Form
 * of single-choice questions from it and shows it. On submit the answers are encoded and sent
 * through HttpRequest; on back a Navigator is rebuilt from the saved type and screen. The blob
 * holds a 32-bit survey count at byte 4, then records of type, title and questions, each string
 * prefixed by its 32-bit byte length. currentType carries the matched survey's type into the
 * submit encoding.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import main.MainMidlet;

/**
 * 调查问卷表单显示器
 * 用户进行问答交互的接口界面
*/

public final class SurveyForm implements CommandListener {

	private Form form = null;
	private ChoiceGroup[] groups;
	private Command submitCommand = new Command("提交", 4, 1); //提交命令
	private Command backCommand = new Command("返回", 2, 1); //返回命令
	/**
	 * After the search loop breaks on a match this is that survey's type; with no match it is the
	 * last type read and no form is shown.
	 */
	private int currentType = 0; //当前显示类型

	private Displayable parent;
	private int parentType;

	public SurveyForm(int formType, Displayable displayable) {
		parent = displayable;
		parentType = formType;
		int offset = 0; //当前读指针

		offset += 4; //偏移4个字节

		int formCount = CouponUtils.readInt32(AdCanvas.dbBlobB, 0x4); //问卷总数量
		offset += 4;

		// If no survey type matches, the loop ends without showing anything.
		for (int i = 0; i < formCount; i++) {//循环开始
			currentType = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
			offset += 4;

			if (currentType == Navigator.selectedItemId) { //如果当前问卷类型等于Navigator的类型

				int stringLen;
				stringLen = CouponUtils.readInt32(AdCanvas.dbBlobB, offset); //读入内容长度
				offset += 4;

				try {
					String formTitle = 
							new String(AdCanvas.dbBlobB, offset, stringLen,
									"UTF-8"); //读入问卷标题
					offset += stringLen;

					form = new Form(formTitle); //问卷对象
					int itemCount = CouponUtils.readInt32(AdCanvas.dbBlobB,
							offset); //读入问题数量
					offset += 4;
					groups = new ChoiceGroup[itemCount]; //初始化

					String dataString = null;
					// A survey with no questions gets only the back command, not submit.
					if (itemCount == 0)
						form.append("无相关信息"); //如果无相关信息
					else //否则
					{
						for (int i1 = 0; i1 < itemCount; i1++) {
							int qid = CouponUtils.readInt32(AdCanvas.dbBlobB,
									offset); //问题编号
							offset += 4;
							int totalStringLen = CouponUtils.readInt32(
									AdCanvas.dbBlobB, offset); //问题内容长度
							offset += 4;

							dataString = new String(AdCanvas.dbBlobB, offset,
									totalStringLen, "UTF-8");
							offset += totalStringLen;
							// Each question string is "text$option|option|...": part 0 becomes the
							// label after the question number, and part 1 is split into the
							// options.
							String[] tmp = MainMidlet.str2Array(dataString, "$"); //各部分内容分割
							String[] options = MainMidlet.str2Array(tmp[1], "|");

							// Type 1 is Choice.EXCLUSIVE, so one option per question can be
							// chosen.
							groups[i1] = new ChoiceGroup((new StringBuffer())
									.append(qid).append(".").append(tmp[0])
									.toString(), 1, options, null);
							form.append(groups[i1]); //问题内容
						}

						form.addCommand(submitCommand); //添加提交命令
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A survey that cannot be read is not shown half-built; the alert returns to the list.
					MainMidlet.midlet.showInfoMessage("出现异常，请返回", AlertType.INFO, null);
					return;
				}

				form.addCommand(backCommand); //添加返回命令
				form.setCommandListener(this);
				MainMidlet.midlet.setCurrent(form); //切换到表单
				// Stops the search so later surveys are not read.
				break;
			}

			// A non-matching survey is skipped by its lengths: title length and bytes, question
			// count, then per question a 4-byte ID, a length and the text.
			int tmplength = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
			offset += 4;

			offset += tmplength;

			tmplength = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
			offset += 4;
			for (int j = 0; j < tmplength; j++) { //循环开始

				offset += 4;

				int length = CouponUtils.readInt32(AdCanvas.dbBlobB, offset);
				offset += 4;
				offset += length;
			}
			//结束循环
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == submitCommand) {
			boolean isFinished = true;
			// Encoding: survey type, then per question "$", its 1-based number, "|", and the
			// 1-based numbers of the chosen options. Example: type 7, question 1 option 2,
			// question 2 option 1 gives "7$1|2$2|1".
			String str = (new StringBuffer()).append("").append(currentType)
					.toString();
			for (int i = 0; i < groups.length; i++) {
				boolean flags[] = new boolean[groups[i].size()];
				int selectcnt = groups[i].getSelectedFlags(flags);//选中的选项数量
				// Any unanswered question stops encoding, and the alert returns to the form.
				if (selectcnt == 0) {
					isFinished = false;
					break;
				}
				str = (new StringBuffer()).append(str).append("$").append(i + 1).append("|").toString();//记录选项
				int j = 0;
				for (int k = flags.length; j < k; j++) {
					if (flags[j])
						str = (new StringBuffer()).append(str).append(j + 1)
								.toString();
				}

			}

			if (isFinished) {
				// The query carries the user ID as p1 and the encoded answers as p2, sent as
				// request kind 12 with the form passed along.
				AdCanvas.requestQuery = (new StringBuffer()).append("p1=").append(MainMidlet.userId).append("&p2=").append(str).toString();
				new HttpRequest(12, AdCanvas.requestQuery, form);
			} else
				MainMidlet.midlet.showInfoMessage("请把调查问卷填写完整。谢谢！",
						AlertType.INFO, form);
		}
		// Back leaves this form and builds a new Navigator from the type and screen given to the
		// constructor.
		if (command == backCommand)
			new Navigator(parentType, parent);
	}

}
