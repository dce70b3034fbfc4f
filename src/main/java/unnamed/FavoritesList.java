/*
 * Lists saved favourites from the db_gift_info record store and shows the text of the picked one
 * in an InfoPageCanvas. In each stored byte array, the four bytes at offset 4 give a title length.
 * The UTF-8 title follows from offset 8, then a four-byte text length and the text. The
 * constructor builds the List and makes it current itself. Deletion rewrites or deletes the store,
 * then builds a new FavoritesList to refresh the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.MainMidlet;

public final class FavoritesList implements CommandListener {
	public static boolean reloadNeeded = true;
	public List favoritesList = null;
	private Command backCommand = new Command("返回", Command.BACK, 1);
	private Command selectCommand = new Command("选择", Command.ITEM, 0);
	private Command deleteCommand = new Command("删除", Command.ITEM, 1);
	private Command clearAllCommand = new Command("全部清空", Command.ITEM, 2);
	private String selectedText = null;
	private Vector records = null;

	public FavoritesList(int mode, Displayable displayable) {
		this.records = new RecordStoreManager()
				.readRecords(MainMidlet.db_gift_info);
		this.favoritesList = new List("我的收藏", List.IMPLICIT);
		this.favoritesList.setFitPolicy(Choice.TEXT_WRAP_ON);
		// When reloadNeeded is false or nothing is stored, a single placeholder entry is shown
		// with only the back command. The flag is set back to true so the next construction shows
		// the records again.
		if (!reloadNeeded || this.records == null || this.records.size() == 0) {
			reloadNeeded = true;
			this.favoritesList.append("收藏夹无内容", null);
			this.favoritesList.addCommand(this.backCommand);
			this.favoritesList.setSelectCommand(List.SELECT_COMMAND);
			this.favoritesList.setCommandListener(this);
			MainMidlet.midlet.setCurrent(this.favoritesList);
			return;
		}
		for (int i = 0; i < this.records.size(); i++) {
			int length = 0;
			byte[] bytes = (byte[]) this.records.elementAt(i);
			length = CouponUtils.readInt32(bytes, 4);
			try {
				this.selectedText = new String(bytes, 8, length, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.favoritesList.append(this.selectedText, null);
		}
		if (this.records.size() != 0) {
			for (int i = 0; i < this.records.size(); i++) {
				this.favoritesList.setFont(i, MainMidlet.font_small);
			}
		}
		this.favoritesList.addCommand(this.selectCommand);
		this.favoritesList.addCommand(this.deleteCommand);
		this.favoritesList.addCommand(this.clearAllCommand);
		this.favoritesList.addCommand(this.backCommand);
		this.favoritesList.setSelectCommand(List.SELECT_COMMAND);
		this.favoritesList.setCommandListener(this);
		MainMidlet.midlet.setCurrent(this.favoritesList);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.backCommand) {
			MainMidlet.midlet.setCurrent(new HomeCanvas());
		}
		if (c == this.deleteCommand) {
			int index = this.favoritesList.getSelectedIndex();
			// The record is removed from the in-memory vector first, and the whole remaining
			// vector is written back, so list positions and vector positions stay aligned.
			this.records.removeElementAt(index);
			boolean deleted = false;
			RecordStoreManager manager = new RecordStoreManager();
			// Removing the last record deletes the store instead of writing an empty one. deleted
			// then holds the result of whichever call ran.
			if (this.records.size() == 0) {
				deleted = manager.deleteStore(MainMidlet.db_gift_info);
			} else {
				deleted = manager.writeRecords(MainMidlet.db_gift_info,
						this.records);
			}
			if (deleted) {
				MainMidlet.midlet.showInfoMessage("删除成功", AlertType.INFO, d);
				new FavoritesList(1, d);
			} else {
				MainMidlet.midlet.showInfoMessage("删除失败", AlertType.INFO, d);
				new FavoritesList(1, d);
			}
		}
		if (c == this.clearAllCommand) {
			RecordStoreManager manager = new RecordStoreManager();
			boolean deleted = manager.deleteStore(MainMidlet.db_gift_info);
			// The screen current at this moment is read before the rebuild, and both the message
			// and the new list receive it.
			Displayable current = MainMidlet.midlet.getCurrent();
			if (deleted) {
				MainMidlet.midlet.showInfoMessage("删除成功", AlertType.INFO,
						current);
				new FavoritesList(1, current);
			} else {
				MainMidlet.midlet.showInfoMessage("删除失败", AlertType.INFO,
						current);
				new FavoritesList(1, current);
			}
		}
		if (c == this.selectCommand || c == List.SELECT_COMMAND) {
			int selectedIndex = this.favoritesList.getSelectedIndex();
			int textOffset = 0;
			// When no records were read, selection does nothing.
			if (this.records == null || this.records.size() == 0) {
				return;
			}
			// For each record the text length sits at offset 8 plus the title length. Only the
			// record at the selected index is decoded.
			for (int index = 0; index < this.records.size(); index++) {
				byte[] bytes = (byte[]) this.records.elementAt(index);
				textOffset = CouponUtils.readInt32(bytes, 4);
				textOffset += 8;
				int textLength = CouponUtils.readInt32(bytes, textOffset);
				textOffset += 4;
				if (selectedIndex == index) {
					try {
						this.selectedText = new String(bytes, textOffset, textLength,
								"UTF-8");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			MainMidlet.midlet.setCurrent(new InfoPageCanvas(21,
					this.selectedText, this.favoritesList));
			this.selectedText = null;
		}
	}
}
