/*
 * Shows a full-screen, paged text page whose title, text, soft-key labels and popup menu all
 * depend on a numeric page type given to the constructor. The constructor picks the title and
 * text, loads the member card for type 23, then calls initLayout, which splits the text into lines
 * and works out rows per page, page count and scroll-bar images. paint and drawBody draw the
 * current page from that layout. keyPressed and pointerPressed change pageIndex or menuIndex, or
 * pass control to handleMenuKey, handleBack and onMenuItemSelected, which send HttpRequests, open
 * input screens or switch to another screen. Paging counters, the request query, the return screen
 * and the header image are static fields of MainMidlet and AdCanvas, shared with other screens,
 * and a Timer repaints the bottom-bar clock once a minute while the page is visible.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

/**
 * One instance per visit. The page type fixed at construction selects the title, the text, the
 * menu row and the back and menu-key behaviour for the object's whole life.
 */
public final class InfoPageCanvas extends Canvas {
	/**
	 * Scroll-bar images, scaled in initLayout only when the text needs more than one page;
	 * otherwise they stay null and are never drawn.
	 */
	private Image scrollTrack = null;
	private Image scrollThumb = null;
	/**
	 * Loaded only for page type 23. When present it pushes the body rows down by its height and
	 * reserves a line above it for the card number.
	 */
	private Image memberCard = null;//会员卡图片
	/**
	 * Screen size is copied once at construction, so later changes to the MainMidlet values are
	 * not seen here.
	 */
	private int canvasWidth = MainMidlet.screenWidth;
	private int canvasHeight = MainMidlet.screenHeight;
	private String content;
	private int lineHeight;
	/**
	 * lineGap is used only when counting header rows, while itemGap spaces the drawn text rows and
	 * the rows-per-page count.
	 */
	private int lineGap = 2;
	private int itemGap = 2;
	private int itemCount;
	private int itemsPerPage;
	private boolean scrollable = false;
	/**
	 * Zero-based page shown. The key and pointer handlers keep it within 0 to pageCount-1.
	 */
	private int pageIndex = 0;
	private int thumbHeight;
	/**
	 * Stays 1 when the text fits on one page, so the divisions by pageCount in drawing and
	 * hit-testing never divide by zero.
	 */
	private int pageCount = 1;
	private int scrollX;
	private int trackHeight;
	private int textColor;
	/**
	 * Filled by initLayout from the content string and emptied by handleBack when the page is
	 * left.
	 */
	public Vector lines = new Vector();
	/**
	 * Number of text rows that the header image or card covers, rounded up.
	 */
	private int headerLines = 0;
	private int headerHeight = 0;//正文上方图片高度
	private String title = "公告栏";
	private String backLabel = "返回";
	private int pageType = 0;
	private Displayable previousScreen;
	/**
	 * One row per page type, indexed directly by pageType, so the type must be 0 to 35 or the
	 * constructor's length check throws ArrayIndexOutOfBoundsException. Only types 4, 5, 13, 28,
	 * 29 and 30 have labels, and only those get the popup menu. Label i is the item index passed
	 * to onMenuItemSelected, and item 0 is drawn at the bottom.
	 */
	private String[][] menuLabels = new String[][] {
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {"留言","下一页","上一页","跳页"},
		    new String[] {"下一页","上一页","跳页"},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {"软件信息", "修改昵称", "修改密码"},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {},
		    new String[] {"咨询","我的咨询","常见问题","下一页","上一页","跳页"},
			new String[] {"下一页","上一页","跳页"},
			new String[] {"下一页","上一页","跳页"},
		    new String[] {},
			new String[] {},
			new String[] {},
			new String[] {},
			new String[] {}
		};
	/**
	 * Set by drawMenu, so it reflects the menu row only after the menu has been painted once.
	 */
	private int menuCount = 0;
	/**
	 * Not reset when the menu closes, so reopening the menu keeps the last highlighted item.
	 */
	private int menuIndex = 0;
	private boolean menuOpen = false;
	private Image menuBackground = null;
	private Image menuBackgroundSelected = null;
	/**
	 * x, bottom y, row width, row height, border colour, normal text colour, selected text colour.
	 * For example, on a 320-pixel screen the menu bottom is 296, so row 0 spans 278 to 296 and row
	 * 1 starts at 259, with one pixel between rows for the separator.
	 */
	private int[] menuLayout = new int[] { 0, canvasHeight - 24, 70, 18, 0x547904, 0x000000, 0xFFFFFF };
	public String helpText = "《快乐1062车主宝典》软件是由示例电台和示例软件工作室共同打造的一款针对深圳车主用户定制的全方位服务性软件。只需轻松一按，您的出行、生活将更加方便、轻松、实惠。\r\n更多精彩，一路随行！\r\n【一】、快乐频率：介绍交通频率的相关信息及直播节目单，展现节目主持人的个人风采,同时展示交通频率的服务宗旨及特色。\r\n【二】、快乐互动：为用户提供与交通频率主持人在线进行互动交流的平台。\r\n【三】、快乐顾问：为用户提供有价值的行业资讯信息。\r\n【四】、新闻快报：为用户提供国际、国内新闻资讯及本地新闻信息，并公布快乐1062车主宝典相关活动的获奖名单。\r\n【五】、实时路况说明：\r\n左软键：菜单/确定；\r\n右软键：返回；\r\n导航键：上、下、左、右移动地图；\r\n二、路况标注说明：\r\n1、按菜单弹出菜单选择“路况标注”，在屏幕中间显示出标注光标。\r\n2、把光标移到你想要标注的路段上，按菜单按钮选择“标注路况”弹出路况选择对话框。\r\n3、按上、下键选择你标注的路况（“拥堵”，“缓行”，“通畅”），按中间键确定你选择的路况。\r\n三、路径规划说明：\r\n1、按菜单弹出菜单选择“路径规划”，在屏幕中间显示出标注光标。\r\n2、按上、下、左、右移动地图，把光标移到你想要设置的位置。\r\n3、按菜单弹出菜单，选择设置起点或终点，终点和起点的设置是一样的操作流程。\r\n4、当起点和终点都设置好了，按菜单弹出菜单选项选择“路径规划”，画出导航线。\r\n【六】、爱车有道：向用户提供驾车技巧、汽车保养等一系列与爱车相关的知识信息。\r\n【七】、快乐查询：为用户提供车辆违章查询；航班离港、到港查询；天气预报查询的服务。\r\n【八】、快乐车友：向软件用户提供两种方式的优惠途径。\r\n（1）、消费折扣优惠\r\n软件用户均可获得系统分配的一张电子会员卡（含卡号），持此卡消费可享受众多特约商家的折扣优惠，尊享会员权利。用户利用搜索功能及特约商户分类可以快速找到目的商家，了解详细的打折信息。\r\n会员卡使用方法：当您前往《快乐1062车主宝典》特约商户消费时，只需出示车主宝典里面的电子会员卡，即可享受相应优惠。（电子会员卡位置：快乐车友-我的会员卡）\r\n（2）、优惠券优惠\r\n用户利用搜索功能及特约商户分类可以快速找到目的优惠券，了解详细的优惠券信息。同时，用户可选择下载该优惠券，获得优惠券图片，向您消费的特约商户展示，获取相应的优惠券优惠。\r\n【九】、我的地盘：个人信息维护（如：密码、昵称等），推荐好友，提交意见反馈等操作。\r\n更多信息及帮助,请登录官方网站:www.radio-guide.example\r\n";
	/**
	 * Built for every instance from the MIDlet-Version application property. It is the content of
	 * type 3 and is passed on when the type 13 menu opens the software-info page.
	 */
	public String softwareInfo = "名    称：快乐1062车主宝典\r\n"
			+ "版    本：V"+MainMidlet.midlet.getAppProperty("MIDlet-Version").trim()+"\r\n"
			+ "版    权：示例电台\r\n"
			+ "授权开发：示例软件工作室\r\n"
			+ "官方网站：www.radio-guide.example\r\n"
			+ "wap网站：wap.radio-guide.example\r\n"
			+ "客服电话：12345678\r\n";
	/**
	 * Non-null only while the page is visible. hideNotify and handleBack cancel it and set it to
	 * null, and showNotify uses that null to know it must start a new one.
	 */
	private Timer refreshTimer = null;
	/**
	 * previousScreen is kept only when previous is non-null. Types without a content case keep the
	 * default title and leave content null.
	 */
	public InfoPageCanvas(int pageType, String info, Displayable previous) {
		this.setFullScreenMode(true);
		this.pageType = pageType;
		if(previous!=null){
			this.previousScreen=previous;
		}
		// On screens 200 pixels wide or less, the card is replaced by the result of
		// CouponUtils.tileImage at 120 by 75. If loading throws IOException the card stays null
		// and initLayout falls back to a zero image height.
		if(pageType==23){
			try {
				memberCard =Image.createImage("/ka.png");
				if (MainMidlet.screenWidth <= 200) {
					memberCard = CouponUtils.tileImage(memberCard, 120, 75);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// AdCanvas.headerImage is static, so clearing it here also removes the header image for
		// any later page that reads it.
		if(pageType==0){
			AdCanvas.headerImage=null;
		}
		// The menu row images are scaled only for types that have a menu, to the row size in
		// menuLayout (70 by 18).
		if (menuLabels[pageType].length != 0) {
			try {
				menuBackground = MainMidlet.zoomImage(AdCanvas.menuRowImage, menuLayout[2], menuLayout[3]);
				menuBackgroundSelected = MainMidlet.zoomImage(AdCanvas.menuRowSelectedImage, menuLayout[2], menuLayout[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Type 1 sets only a title, and types with no case (12, 15, 16, 19, 22, 25 and 34 and up)
		// keep the defaults, so content can reach initLayout as null.
		switch(pageType){
		    case 0:
		        title = "帮助";
		        content = helpText;
		        break;
		    case 1:
		        title = "奖励计划";
		        break;
		    case 2:
		        title = "公告栏";
		        backLabel = "跳过";
		        content = MainMidlet.bulletinStr;
		        break;
		    case 3:
		        title = "软件信息";
		        content = softwareInfo;
		        break;
		    case 4:
		        title = "快乐互动";
		        content = info;
		        break;
		    case 5:
		        // Title follows the same QuizScreen.selectedMenuIndex flag that onMenuItemSelected
		        // uses to choose between requests 33 and 35.
		        if (QuizScreen.selectedMenuIndex == 0)
		            title = "我的留言";
		        else
		            title = "精彩留言";
		        content = info;
		        break;
		    case 6:
		        title = "快乐频率";
		        content = info;
		        break;
		    case 7:
		        title = "违章查询";
		        content = info;
		        break;
		    case 8:
		        title = "快乐频率";
		        content = info;
		        break;
		    case 9:
		        title = "天气预报";
		        content = info;
		        break;
		    case 10:
		        title = "快乐频率";
		        content = info;
		        break;
		    case 11:
		        title = "快乐频率";
		        content = info;
		        break;
		    case 13:
		        title = "我的信息";
		        content = info;
		        break;
		    case 14:
		        title = "优惠券";
		        content = info;
		        break;
		    case 17:
		        title = "快乐活动";
		        content = info;
		        break;
		    case 18:
		        title = "商户信息";
		        content = info;
		        break;
		    case 20:
		        // Any selectMenu value other than 2, 3, 5 or 8 keeps the default title.
		        switch(MainMidlet.selectMenu){
		            case 2:
		                title = "快乐顾问";
		                break;
		            case 3:
		                title = "新闻快报";
		                break;
		            case 5:
		                title = "爱车有道";
		                break;
		            case 8:
		                title = "特约资讯";
		                break;
		        }
		        
		        content = info;
		        break;
		    case 21:
		        title = "我的收藏";
		        content = info;
		        break;
		    case 23:
		        title = "我的会员卡";
		        content = info;
		        break;
		    case 24:
		        title = "航班查询";
		        content = info;
		        break;
		    case 26:
		        title = "优惠券";
		        content = info;
		        break;
		    case 27:
		        title = "ＰＩＣＣ帮助";
		        content = info;
		        break;
		    case 28:
		        title = "ＰＩＣＣ互动";
		        content = info;
		        break;
		    case 29:
		        title = "ＰＩＣＣ互动";
		        content = info;
		        break;
		    case 30:
		        title = "ＰＩＣＣ互动";
		        content = info;
		        break;
		    case 31:
		        title = "ＰＩＣＣ理赔";
		        content = info;
		        break;
		    case 32:
		        title = "保费详情";
		        content = info;
		        break;
		    case 33:
		        title = "保费详情";
		        content = info;
		        break;
		}
		// Must run after content and memberCard are set, because it splits the one and measures
		// the other.
		initLayout();
		refreshTimer = new Timer();
		// First run after 100 ms, then once a minute. Only the clock strip is repainted: the width
		// of "放大" plus 4 px each side, centred. hideNotify cancels it whenever the page is left,
		// and showNotify starts it again when the page is shown again.
		refreshTimer.schedule(new TimerTask() {// 定时刷新底栏的时间显示区域
			public final void run() {
				repaint(MainMidlet.screenWidth/2-MainMidlet.font_small.stringWidth("放大")/2-4, MainMidlet.screenHeight-AdCanvas.bottomBanner.getHeight()+5, MainMidlet.font_small.stringWidth("放大")+8, MainMidlet.font_small.getHeight() );
			}
		}, 100, 60000);
	}

	/**
	 * A cancelled java.util.Timer cannot be rescheduled, so the reference is dropped and
	 * showNotify builds a new timer.
	 */
	protected void hideNotify() {
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	protected void showNotify() {
		// The constructor already starts a timer, so the first showNotify after construction sees
		// a non-null timer and does not start a second one.
		if(refreshTimer==null){
			refreshTimer = new Timer();
			refreshTimer.schedule(new TimerTask() {// 定时刷新底栏的时间显示区域
				public final void run() {
					repaint(MainMidlet.screenWidth/2-MainMidlet.font_small.stringWidth("放大")/2-4, MainMidlet.screenHeight-AdCanvas.bottomBanner.getHeight()+5, MainMidlet.font_small.stringWidth("放大")+8, MainMidlet.font_small.getHeight() );
				}
			}, 100, 60000);
		}
	}

	private void initLayout() {
		// 正文区显示高度 = 屏幕高度 - 2 * 标题栏高度 - 4
		trackHeight = (canvasHeight - 2*AdCanvas.topBanner.getHeight() - 4);// 滚动条高度=正文区显示高度
		// The scroll images are 5 pixels wide, so the bar sits one pixel from the right edge.
		scrollX = canvasWidth - 6;// 滚动条X轴坐标
		textColor = 0x000000;
		// 计算行高
		lineHeight = MainMidlet.font_small.getHeight();
		if(pageType == 23){
			if(memberCard!=null){
			    headerHeight = memberCard.getHeight();//会员卡图片高度
			}
			// For the card page the reserved height is the card plus one text line plus 4 pixels
			// for the card-number line. With a 75-pixel card and 16-pixel lines that is 95, and 95
			// / 18 leaves a remainder, so it rounds up to 6 rows.
			headerLines = (headerHeight+lineHeight+4)%(lineHeight+lineGap)==0?(headerHeight+lineHeight+4)/(lineHeight+lineGap):((headerHeight+lineHeight+4)/(lineHeight+lineGap)+1);
			// Continuing the example: (256 - 95) / (16 + 2) = 161 / 18 = 8 rows per page.
			itemsPerPage = ((trackHeight - (headerHeight+lineHeight+4)) / (lineHeight + itemGap));// 显示行数=正文高度/行间距
		}else{
			// Type 0 never takes the header height, matching drawBody, which never draws the
			// header image for that type.
			if(AdCanvas.headerImage!=null&& pageType!=0 ){
			    headerHeight = AdCanvas.headerImage.getHeight() ;//正文上方图片高度
			}
			headerLines = (headerHeight)%(lineHeight+lineGap)==0?(headerHeight )/(lineHeight+lineGap):(headerHeight  )/(lineHeight+lineGap)+1;
			// With no header image and 16-pixel lines: 256 / 18 = 14 rows per page.
			itemsPerPage = ((trackHeight - headerHeight) / (lineHeight + itemGap));// 显示行数=正文高度/行间距

		}
		lines = CouponUtils.splitLines(content);
		itemCount = lines.size();
		// A header image as tall as the track would give zero rows. One row is forced so the page
		// count below does not divide by zero.
		if(itemsPerPage==0){
			itemsPerPage=1;
		}
		// 计算滚动条相关参数
		if (itemCount > itemsPerPage) {
			scrollable = true;// 可滚动的
			if (itemCount % itemsPerPage == 0) {
				pageCount = itemCount / itemsPerPage;
			} else {
				pageCount = itemCount / itemsPerPage + 1;
			}
		}
		try {
			if (scrollable) {
				// 滚动块
				scrollThumb = MainMidlet.zoomImage(AdCanvas.scrollThumbImage,5, trackHeight / pageCount);
				thumbHeight = scrollThumb.getHeight();
				// 滚动条
				scrollTrack = MainMidlet.zoomImage(AdCanvas.scrollTrackImage,5, trackHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The body is drawn before the banners so that any text row spilling into the title or bottom
	 * bar is covered. Labels, the menu and the clock are drawn last, on top of everything.
	 */
	public final void paint(Graphics g) {
		g.setFont(MainMidlet.font_small);
		g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		// Each colour is a 10-pixel band: the top bands go down from under the title bar, and the
		// bottom bands go up from above the bottom bar.
		for(int i=0; i<AdCanvas.gradientColors.length; i++){
			g.setColor(AdCanvas.gradientColors[i]);
			g.fillRect(0, AdCanvas.topBanner.getHeight()+i*10, MainMidlet.screenWidth, 10);
			g.fillRect(0, MainMidlet.screenHeight-AdCanvas.topBanner.getHeight()-(i+1)*10, MainMidlet.screenWidth, 10);
		}
	    //绘制正文区域
		if(pageType==23){
			// On the card page the body starts one font line plus 8 pixels lower, leaving room for
			// the card-number line that drawBody draws above the card.
			drawBody(3, AdCanvas.topBanner.getHeight()+2+MainMidlet.font_small.getHeight()+8, g);
		}else{
			drawBody(3, AdCanvas.topBanner.getHeight()+2, g);
		}
		g.drawImage(AdCanvas.topBanner, 0, 0, Graphics.LEFT | Graphics.TOP);//绘制标题栏
		g.drawImage(AdCanvas.bottomBanner, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
		// Centring assumes about 12 pixels per title character. For example, a 4-character title
		// on a 240-pixel screen starts at 120 - 24 - 8 = 88.
		MainMidlet.outStr(	canvasWidth / 2 - title.length() * 6 - 8  	, 5	,  4,			MainMidlet.indexInFont(title), 0, g, 0xFFFFFF);//绘制标题名字
		MainMidlet.outStr( 	canvasWidth  - 5 - 12 - 4 - 12 , canvasHeight - 23 + 5,  4,			MainMidlet.indexInFont(backLabel), 0, g, 0xFFFFFF);//绘制右软键文字
		
		// Types 18 and 26 have empty menu rows, so their own left-key labels below never overlap
		// the menu labels drawn here.
		if (menuLabels[pageType].length > 0) {
	        if (menuOpen) {
	            g.setFont(MainMidlet.font_small);
	            MainMidlet.outStr( 5, canvasHeight - 23 + 5,  4,	MainMidlet.indexInFont("确定"), 0, g, 0xFFFFFF);//绘制左软键文字
	            drawMenu(g);
	        } else {
	        	MainMidlet.outStr( 5, canvasHeight - 23 + 5,  4,	MainMidlet.indexInFont("菜单"), 0, g, 0xFFFFFF);//绘制左软键文字
	        }
	    }
		if(pageType==18){
            MainMidlet.outStr( 5, canvasHeight - 23 + 5,  4,	MainMidlet.indexInFont("收藏"), 0, g, 0xFFFFFF);
        }
		if ( pageType==26) {
			MainMidlet.outStr( 5, canvasHeight - 23 + 5,  4,	MainMidlet.indexInFont("使用"), 0, g, 0xFFFFFF);//绘制左软键文字
        }

		g.setFont(MainMidlet.font_small);
		g.setColor(0xFFFFFF);
		//绘制当前时间
	    g.drawString(CouponUtils.currentTime(),MainMidlet.screenWidth/2-16,MainMidlet.screenHeight-23+5,Graphics.TOP|Graphics.LEFT);
	    
	}
	/**
	 * menuCount is set here, and pointerPressed's row hit test relies on it. The border spans all
	 * rows: its top is the bottom y minus 19 pixels per row.
	 */
	private void drawMenu(Graphics g) {
	    menuCount = menuLabels[pageType].length;
	    g.setColor(menuLayout[4]);// 边框颜色
	    g.drawRect(menuLayout[0], menuLayout[1] - (menuLayout[3] + 1) * menuCount, menuLayout[2] + 1, (menuLayout[3] + 1)
	            * menuCount);
	    for (int i = 0; i < menuCount; ++i) {
	        int fontColor = menuLayout[5];
	        Image bg = menuBackground;
	        if (menuIndex == i) {
	            fontColor = menuLayout[6];
	            bg = menuBackgroundSelected;
	        }
	        // Row i top is bottom - 18 * (i + 1) - i, so higher indexes stack upward with a
	        // one-pixel gap that the separator line below fills.
	        g.drawImage(bg, menuLayout[0] + 1, menuLayout[1] - menuLayout[3] * (i + 1) - i, Graphics.LEFT | Graphics.TOP);
	        MainMidlet.drawMenuFont(menuLayout[0], menuLayout[1] - menuLayout[3] * (i + 1) - i, menuLayout[2], menuLabels[pageType][i],g,fontColor);
	        if (i != menuCount - 1) {
	            g.setColor(menuLayout[4]);// 边框颜色
	            g.drawLine(menuLayout[0], menuLayout[1] - menuLayout[3] * (i + 1) - i - 1, menuLayout[0] + menuLayout[2], menuLayout[1] - menuLayout[3] * (i + 1) - i
	                    - 1);
	        }
	    }
	}
	/**
	 * Runs the chosen menu item for the page types that have a menu, and does nothing for the
	 * other listed types. Next and previous page wrap around the shared MainMidlet.Page: with
	 * MaxPage 5, next from page 4 goes to 0 and previous from page 0 goes to 4. Each page change
	 * rebuilds AdCanvas.requestQuery before the HttpRequest is built from it. Each menu type
	 * closes the menu afterward.
	 */
	private void onMenuItemSelected(int index) {
	    switch (pageType) {
	    case 0:
	        break;
	    case 1:
	        break;
	    case 2:
	        break;
	    case 3:
	        break;
	    case 4:
	        switch (index) {
	        case 0:
		        // The InputScreen is built for its constructor's effect, and no reference to it is
		        // kept.
		        new InputScreen(4, MainMidlet.midlet.getCurrent(), 0);

	            break;
	        case 1:
				if(MainMidlet.Page < MainMidlet.MaxPage -1){
					MainMidlet.Page++;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + AdCanvas.selectedForumHex + "&p3="+ MainMidlet.Page + "&p4=0";
					new HttpRequest(16,AdCanvas. requestQuery, MainMidlet.midlet.getCurrent());
				}else{
					MainMidlet.Page = 0;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + AdCanvas.selectedForumHex + "&p3="+ MainMidlet.Page + "&p4=0";
					new HttpRequest(16, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
				}
	            break;
	        case 2:
				if(MainMidlet.Page > 0){
					MainMidlet.Page--;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + AdCanvas.selectedForumHex + "&p3="+ MainMidlet.Page + "&p4=0";
					
					new HttpRequest(16, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
				}else{
					MainMidlet.Page = MainMidlet.MaxPage -1;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + AdCanvas.selectedForumHex + "&p3="+ MainMidlet.Page + "&p4=0";
					new HttpRequest(16, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
				}
				break;
	        case 3:
	        	// The current screen is stored in AdCanvas.returnScreen before the page-jump input
	        	// screen opens, with this page's previousScreen passed along.
	        	AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	        	new InputScreen(5, previousScreen, 0);
	            break;
	        }
	        menuOpen = false;
	        break;
	    case 5:
	        switch (index) {
	        case 0:
	        	if(MainMidlet.Page < MainMidlet.MaxPage -1){
					MainMidlet.Page++;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
					// Request 33 or 35 is chosen by the same flag that chose this page's title.
					if (QuizScreen.selectedMenuIndex == 0) {
					    new HttpRequest(33,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					} else {
					    new HttpRequest(35,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					}
				}else{
					MainMidlet.Page = 0;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
					if (QuizScreen.selectedMenuIndex == 0) {
					    new HttpRequest(33,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					} else {
					    new HttpRequest(35,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					}
				}
	            break;
	        case 1:
	        	if(MainMidlet.Page > 0){
					MainMidlet.Page--;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
					if (QuizScreen.selectedMenuIndex == 0) {
					    new HttpRequest(33,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					} else {
					    new HttpRequest(35,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					}
				}else{
					MainMidlet.Page = MainMidlet.MaxPage -1;
					AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
					if (QuizScreen.selectedMenuIndex == 0) {
					    new HttpRequest(33,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					} else {
					    new HttpRequest(35,
					    		AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
					}
				}
	            break;
	        case 2:
				AdCanvas.returnScreen=MainMidlet.midlet.getCurrent();
				new InputScreen(5,previousScreen,9);
	            break;
	        }
	        menuOpen = false;
	        break;
	    case 7:
	        break;
	    case 8:
	        break;
	    case 9:
	        break;
	    case 11:
	        break;
	    case 13:
	        switch (index) {
	        case 0:
	        	// The new type 3 page gets this page as its previous screen, and type 3 goes back
	        	// to its previousScreen, so back from software info returns here.
	        	previousScreen= MainMidlet.midlet.getCurrent();
				MainMidlet.midlet.setCurrent(new InfoPageCanvas(3, softwareInfo, previousScreen));
	            break;
	        case 1:
	        	AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	        	new InputScreen(0, previousScreen, 0);
	            break;
	        case 2:
	        	AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	        	new InputScreen(1, previousScreen, 0);
	            break;
	        }
	        menuOpen = false;
	        break;
	    case 18:
	        break;
	    case 19:
	        break;
	    case 20:
	        break;
	    case 21:
	        break;
	    case 23:
	        break;
	    case 28:
	        switch (index) {
	        case 0:
	            AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	            new InputScreen(9, previousScreen, 11);
	            break;
	        case 1:
	        	AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	            // Both PICC list requests start from PICC page 0.
	            MainMidlet.PICCPage = 0;
	    		AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.PICCPage + "&p3=0";
	    		new HttpRequest(37, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	    		break;
	        case 2:
	        	AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	        	MainMidlet.PICCPage = 0;
	    		AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.PICCPage + "&p3=0";
	    		new HttpRequest(38, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	            break;
	        case 3:
	        	// Wrapping first and then clamping to 0 matters when MaxPage is 0. Previous from
	        	// page 0 would set Page to -1, and the clamp makes it 0. With MaxPage 0, next also
	        	// ends at 0.
	        	if(MainMidlet.Page < MainMidlet.MaxPage -1){
					MainMidlet.Page++;
				}else{
					MainMidlet.Page = 0;
				}
	        	if(MainMidlet.Page<=0){
					MainMidlet.Page = 0;
				}
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
	    		new HttpRequest(36, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	    		break;
	    		
	        case 4:
	        	if(MainMidlet.Page > 0){
					MainMidlet.Page--;
				}else{
					MainMidlet.Page = MainMidlet.MaxPage -1;
				}
	        	if(MainMidlet.Page<=0){
					MainMidlet.Page = 0;
				}
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.Page + "&p3=0";
		    	new HttpRequest(36, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	    		break;
	        case 5:
	        	AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
	            new InputScreen(10, previousScreen, 12);
	            break;
	        }
	        menuOpen = false;
	        break;
	    case 29:
	        switch (index) {
	        case 0:
	        	// Same wrap-then-clamp as above, on the separate PICCPage and PICCMaxPage
	        	// counters.
	        	if(MainMidlet.PICCPage < MainMidlet.PICCMaxPage-1){
					MainMidlet.PICCPage++;
				}else{
					MainMidlet.PICCPage =0;
				}
	        	if(MainMidlet.PICCPage<=0){
					MainMidlet.PICCPage=0;
				}
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId+ "&p2=" + MainMidlet.PICCPage + "&p3=0";
		    	
				new HttpRequest(37, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	            break;
	        case 1:
	        	if(MainMidlet.PICCPage > 0){
					MainMidlet.PICCPage--;
				}else{
					MainMidlet.PICCPage = MainMidlet.PICCMaxPage -1;
				}
	        	if(MainMidlet.PICCPage<=0){
					MainMidlet.PICCPage=0;
				}
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.PICCPage + "&p3=0";
				
				new HttpRequest(37, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	            break;
	        case 2:
	        	// previousScreen now points at this page before the input screen opens.
	        	previousScreen= MainMidlet.midlet.getCurrent();
				new InputScreen(11, previousScreen, 13);
	            break;
	        }
	        menuOpen = false;
	        break;
	    case 30:
	        switch (index) {
	        case 0:
	        	if(MainMidlet.PICCPage < MainMidlet.PICCMaxPage-1){
					MainMidlet.PICCPage++;
				}else{
					MainMidlet.PICCPage =0;
				}
	        	if(MainMidlet.PICCPage<=0){
					MainMidlet.PICCPage=0;
				}
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId+ "&p2=" + MainMidlet.PICCPage + "&p3=0";
				new HttpRequest(38, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	            break;
	        case 1:
	        	if(MainMidlet.PICCPage > 0){
					MainMidlet.PICCPage--;
				}else{
					MainMidlet.PICCPage = MainMidlet.PICCMaxPage -1;
				}
	        	if(MainMidlet.PICCPage<=0){
					MainMidlet.PICCPage=0;
				}
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + MainMidlet.PICCPage + "&p3=0";
				new HttpRequest(38, AdCanvas.requestQuery, MainMidlet.midlet.getCurrent());
	            break;
	        case 2:
	        	previousScreen= MainMidlet.midlet.getCurrent();
				new InputScreen(12, previousScreen, 14);
	            break;
	        }
	        menuOpen = false;
	        break;
	    }
	}

	/**
	 * x positions only the card-number line, while text rows always start at x 6. Row y is y + 2 +
	 * i * (lineHeight + itemGap), plus the card or header height when there is one. For example,
	 * with y 32, 16-pixel lines and no image, row 0 is at 34 and row 1 at 52.
	 */
	private void drawBody(int x, int y, Graphics g) {
		g.setFont(MainMidlet.font_small);
        //绘制正文上方的图片
		if( memberCard!=null || AdCanvas.headerImage!=null ){
			if(pageType == 23){
				g.setColor(0x0BAA2C);
				g.drawString("我的会员卡号："+AdCanvas.memberCardNo,
						x, 
						y-4-MainMidlet.font_small.getHeight() ,
						Graphics.TOP |Graphics.LEFT);
				g.drawImage(memberCard, (MainMidlet.screenWidth - memberCard.getWidth())/2, y , Graphics.TOP | Graphics.LEFT);
				g.drawString("NO:"+AdCanvas.memberCardNo,
						(MainMidlet.screenWidth - memberCard.getWidth())/2+memberCard.getWidth()-5,
						y+memberCard.getHeight()-2 ,
						Graphics.BOTTOM |Graphics.RIGHT);
				
			}else if(pageType != 0){
				g.drawImage(AdCanvas.headerImage,(MainMidlet.screenWidth - AdCanvas.headerImage.getWidth())/2,y,Graphics.TOP | Graphics.LEFT);
			}
		}
        // 绘制内容
        int rowY = -1;

        g.setColor(textColor);
        for (int i = 0; i < itemsPerPage && i + pageIndex < itemCount; i++) {
            if( memberCard==null  && AdCanvas.headerImage==null ){
				rowY = y + 2 + 1 * i * (lineHeight + itemGap);
			}else{
				if(pageType == 23){
					rowY = y + 2 + 1 * i * (lineHeight + itemGap)+memberCard.getHeight();
				}else{
					rowY = y + 2 + 1 * i * (lineHeight + itemGap)+AdCanvas.headerImage.getHeight();
				}
			}
			// Rows past the end of the text are drawn as an empty string, so the last page ends in
			// blank rows.
			int currentNumber = pageIndex * itemsPerPage + i;
			String currentLine = "";
			try {
				if (currentNumber < lines.size()) {
					currentLine = (String) lines.elementAt(currentNumber);
				}
			} catch (Exception e) {
				currentLine = "异常信息";
				e.printStackTrace();
			}
			g.drawString(currentLine, 6, rowY, Graphics.TOP | Graphics.LEFT);
        }
        
        // For the card page, y is moved back up by the same font height plus 8 that paint added,
        // so the bar starts at the same top as on other pages.
        if (scrollable) {
        	if(pageType == 23){
        		y = y - MainMidlet.font_small.getHeight()-4-4;
        	}
            // 绘制滚动条
            g.drawImage(scrollTrack, scrollX, y, Graphics.LEFT | Graphics.TOP);
          //向上箭头
			g.drawImage(AdCanvas.scrollUpArrow, scrollX, y,Graphics.LEFT|Graphics.TOP);
			//向下箭头
			g.drawImage(AdCanvas.scrollDownArrow, scrollX, y+trackHeight-5,Graphics.LEFT|Graphics.TOP);
            if (pageIndex == pageCount) {
                g.drawImage(scrollThumb, scrollX, y + trackHeight - 5, Graphics.BOTTOM | Graphics.LEFT); // 滚动块绘制
            } else {
            	// The thumb top is y + pageIndex * thumb height + 4. If that would run past the
            	// track bottom, it is pinned 5 pixels above the bottom. For example, with a 256
            	// track, 3 pages and an 85-pixel thumb, page 2 gives 170 + 4 + 85 = 259, which is
            	// not below 256, so it is drawn at y + 166.
            	if(y+trackHeight > y+pageIndex*scrollThumb.getHeight()+4+trackHeight/pageCount){//滚动块未超出底线范围
            		g.drawImage(scrollThumb, scrollX, y + pageIndex*(scrollThumb.getHeight()) + 4,Graphics.LEFT | Graphics.TOP); // 滚动块绘制
            	}else{
            		g.drawImage(scrollThumb, scrollX, y + trackHeight- (scrollThumb.getHeight()) -5,Graphics.LEFT | Graphics.TOP); // 滚动块绘制
            	}
                
            }
        }
    }

    /**
     * The bottom 30 pixels act as soft keys: the left 60 pixels act like the menu key and the
     * right 60 like back. The other taps either pick a menu row or page the text through hit zones
     * above and below the estimated thumb, next to the scroll bar.
     */
    public final void pointerPressed(int x, int y) {
        boolean repaintFlag = true;// 是否刷新
		// 左右软键区域
		if (y > canvasHeight - 30 && x < 60) {
			handleMenuKey();
		} else if (y > canvasHeight - 30 && x > canvasWidth - 60) {
			handleBack();
			return;
		} else if (menuOpen) {
			// A soft-key tap never runs a menu row. While the menu is open every other tap is
			// consumed here, and nothing below is reached.
			// 弹出菜单范围选择内
			for (int i = 0; i < menuCount; ++i) {
				// The bounds are strict, so a tap on a border or separator pixel matches no row.
				if (x > menuLayout[0] && x < (menuLayout[2] + menuLayout[0])
						&& y > menuLayout[1] - menuLayout[3] * (i + 1) - i
						&& y < menuLayout[1] - menuLayout[3] * (i) - i) {
					onMenuItemSelected(i);
				}
			}
			return;
		}

		int upperBoundary = 0;// 上限
		int lowerBoundary = 0;// 下限

		if (pageIndex == pageCount || !scrollable) {// 滚动条以最底部绘制
			// When not scrollable, pageCount is 1 and both zones sit at the bottom of the body,
			// where paging cannot change anything.
			upperBoundary = canvasHeight - AdCanvas.topBanner.getHeight() - 7 - (trackHeight/pageCount);
			lowerBoundary = canvasHeight - AdCanvas.topBanner.getHeight() - 7;	
		} else {
			// Example with a 30-pixel banner, a 256 track, 3 pages, an 85-pixel thumb and page 0:
			// upper = 37 and lower = 64 + 37 = 101. So a tap from y 33 to 36 pages up, and a tap
			// from 102 to one pixel above the bottom-bar edge pages down.
			upperBoundary = AdCanvas.topBanner.getHeight() + 2 + pageIndex*((trackHeight - 10 - thumbHeight)/pageCount) + 5;
			lowerBoundary = (trackHeight/(pageCount+1))+AdCanvas.topBanner.getHeight() + 2 + pageIndex*((trackHeight - 10 - thumbHeight)/pageCount) +5;
		}
		// 按下更新滚动条
		if ((x > scrollX - 15) && (y < upperBoundary) && (y > AdCanvas.topBanner.getHeight() + 2)) {
			// 上箭头滚动条点击区域
			if (itemCount > itemsPerPage) {
				// Paging happens only when the text exceeds one page. A clamp at either end also
				// skips the repaint, since nothing changed.
				pageIndex--;
			}

			if (pageIndex < 0) {
				pageIndex = 0;
				repaintFlag = false;
			}
		} 
		if ((x > scrollX - 15) && (y > lowerBoundary) && (y < canvasHeight - AdCanvas.topBanner.getHeight() - 2)) {// 下箭头滚动条点击区域
			if (itemCount > itemsPerPage) {
				pageIndex++;
			}

			if (pageIndex >= pageCount) {
				pageIndex = pageCount - 1;
				repaintFlag = false;
			}
		} 
		// 绘制正文
		if (repaintFlag) {
			// serviceRepaints makes the new page paint before the handler returns.
			repaint();
			serviceRepaints();
		}
        
        // 点击图片区域暂无响应
        if( memberCard!=null || AdCanvas.headerImage!=null ){
			if(pageType == 23){
				if(x>6 && x < scrollX && y > AdCanvas.topBanner.getHeight() + 2 && y < AdCanvas.topBanner.getHeight() + 2 + memberCard.getHeight() - pageIndex*(lineHeight + itemGap) ){
				}
			}else{
				if(x>6 && x < scrollX && y > AdCanvas.topBanner.getHeight() + 2 && y < AdCanvas.topBanner.getHeight() + 2 + AdCanvas.headerImage.getHeight() ){
				}
			}
			if(headerLines-pageIndex >0  && x > scrollX/2-20 && x < scrollX/2+20 && y>AdCanvas.topBanner.getHeight()){
			}
		}
        
    }

    /**
     * With the menu open, back only closes it. Otherwise it stops the clock timer, empties the
     * lines and picks the next screen by page type.
     */
    private void handleBack() {
        if (!menuOpen) {// 菜单没有开启则退出页面
			if(refreshTimer!=null){
				refreshTimer.cancel();
				refreshTimer = null;
			}
			lines.removeAllElements();
			// Cases that return set their own next screen. Cases that break, and unlisted types,
			// fall through to previousScreen.
			switch (pageType) {
			case 0:
				content = null;
			    break;
			case 1:
				content = null;
			    break;
			case 2:
				content = null;
				// The bulletin page (type 2) always goes to a new main menu, whatever screen was
				// before it.
				MainMidlet.midlet.setCurrent(new MainMenuCanvas());
				return;
			case 3:
				content = null;
			    break;
			case 4:
				content = null;
				MainMidlet.midlet.setCurrent(new QuizScreen());
				return;
			case 5:
				content = null;
				title = "违章查询";
				MainMidlet.midlet.setCurrent(new QuizScreen());
				return;
			case 6:
				content = null;
			    break;
			case 7:
				content = null;
				title = "快乐交通";
			    break;
			case 8:
				content = null;
				new RadioMenu(0,previousScreen);
				return;
			case 9:
				title = "天气预报";
				content = null;
			    break;
			case 11:
				title = "";
				content = null;
			    break;
			case 13:
				title = "我的资料";
				content = null;
				AdCanvas.labelList = null;
				// AdCanvas.labelList is cleared before the type 13 page hands previousScreen to
				// the new MainMenuCanvas2.
				MainMidlet.midlet.setCurrent(new MainMenuCanvas2(0,previousScreen));
				return;
			case 14:
				content = null;
				// Puts back the header image that was held in savedHeaderImage.
				AdCanvas.headerImage = AdCanvas.savedHeaderImage;
				AdCanvas.savedHeaderImage = null;
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
				return;
			case 15:
				content = null;
				title = "天气预报";
			    break;
			case 17:
				title = "快乐活动";
				content = null;
				AdCanvas.headerImage = null;
			    break;
			case 18:
				content = null;
				// The name chosen from AdCanvas.pageMode is passed to the GiftListScreen opened
				// next.
				if(AdCanvas.pageMode == 0){
					title = "特约商户";
				}else{
					title = "热门商户";
				}
				new GiftListScreen(1, previousScreen, title);
				return;
			case 19:
				content = null;
				title = "快乐会员";
			    break;
			case 20:
				content = null;
			    break;
			case 21:
				content = null;
				title = "快乐会员";
			    break;
			case 22:
				content = null;
				title = "快乐会员";
				MainMidlet.midlet.setCurrent(new HomeCanvas());
				return;
			case 23:
				content = null;
				title = "快乐会员";
				MainMidlet.midlet.setCurrent(new HomeCanvas());
				return;
			case 24:
				content = null;
				title = "航班信息";
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
				return;
			case 26:
				title = "快乐车友";
				new GiftListScreen(2, previousScreen, "优惠券:");
				return;
			case 27:
				MainMidlet.midlet.setCurrent(previousScreen);
				return;
			case 28:
				MainMidlet.midlet.setCurrent(new MainMenuCanvas2(1, previousScreen));
				return;
			case 29:
				// Clearing both PICC counters makes the next PICC list start again from page 0.
				MainMidlet.PICCPage= 0;
				MainMidlet.PICCMaxPage= 0;
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
				return;
			case 30:
				MainMidlet.PICCPage= 0;
				MainMidlet.PICCMaxPage= 0;
				MainMidlet.midlet.setCurrent(AdCanvas.returnScreen);
				return;
			case 31:
				new InputScreen(8,previousScreen,10);
				return;
			case 32:
				break;
			default:
				break;
			}
			MainMidlet.midlet.setCurrent(previousScreen);
        } else {
			menuOpen = false;
			repaint();
		}    
    }
    /**
     * For types with a menu, the first press opens it and a second press runs the highlighted
     * item. For type 18 the key saves the current merchant, and for type 26 it sends a coupon-use
     * request. For all other types it only makes sure the menu is closed.
     */
    private void handleMenuKey() {
        if (menuLabels[pageType].length > 0) {
            if (menuOpen) {
                switch (pageType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 9:
                case 11:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 22:
                    break;
                case 4:
                    onMenuItemSelected(menuIndex);
                    break;
                case 5:
                	onMenuItemSelected(menuIndex);
                    break;
                case 13:
                	onMenuItemSelected(menuIndex);
                    break;
                case 28:
                    onMenuItemSelected(menuIndex);
                    break;
                case 29:
                    onMenuItemSelected(menuIndex);
                    break;
                case 30:
                    onMenuItemSelected(menuIndex);
                    break;
                }
            } else {
                menuOpen = true;
                repaint();
            }
            return;
        }
        
        switch (pageType) {
		case 18:// 收藏商户
			previousScreen = MainMidlet.midlet.getCurrent();
			RecordStoreManager store = new RecordStoreManager();
    		Vector giftRecords = new Vector();
    		byte[] record = null ;
    		boolean alreadySaved = false;//false为没有收藏，true为已经收藏此商户
    		// Each stored record starts with a 32-bit merchant id. A match with HomeCanvas.selectedItemId
    		// means the merchant is already saved, and nothing is written.
    		giftRecords = store.readRecords(MainMidlet.db_gift_info);
			// Set before the duplicate check, so the reload flag is raised even when nothing is
			// written.
			FavoritesList.reloadNeeded=true;
    		// An empty store skips the scan and writes the record directly.
    		if(giftRecords.size()!=0){
    			for(int i =0;i<giftRecords.size();i++){
					record = (byte[])giftRecords.elementAt(i);
					if(CouponUtils.readInt32(record, 0)==HomeCanvas.selectedItemId){
						alreadySaved = true;
						// The message is shown once for each matching record, so duplicate stored
						// entries give repeated messages.
						MainMidlet.midlet.showInfoMessage("该商户已收藏，不能重复收藏",AlertType.INFO,previousScreen);
					}
				}
    			if (!alreadySaved) {
    				boolean written = store.writeRecord(MainMidlet.db_gift_info,MainMidlet.giftTemporaryStore);
    				
    		    	if(written){
    		    		MainMidlet.midlet.showInfoMessage("收藏成功",AlertType.INFO,previousScreen);
    		    	}else{
    		    		MainMidlet.midlet.showInfoMessage("收藏失败",AlertType.INFO,previousScreen);
    		    	}
    			}
    			
    		}else{
    			boolean written = store.writeRecord(MainMidlet.db_gift_info,MainMidlet.giftTemporaryStore);
				
		    	if(written){
		    		MainMidlet.midlet.showInfoMessage("收藏成功",AlertType.INFO,previousScreen);
		    	}else{
		    		MainMidlet.midlet.showInfoMessage("收藏失败",AlertType.INFO,previousScreen);
		    	}
    		}
    		// Only the local copy of the records is cleared; the record store itself is not
    		// changed here.
    		giftRecords.removeAllElements();
			break;
		case 26:
			AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
			// The coupon-use request sends the user id and HomeCanvas.selectedItemId. The reply screen
			// goes back to previousScreen.
			AdCanvas.requestQuery = "p1=" + MainMidlet.userId + "&p2=" + HomeCanvas.selectedItemId;
			new HttpRequest(30,
					AdCanvas.requestQuery, previousScreen);
			break;
		}
        menuOpen = false;
    }

    /**
     * Action 1 moves the menu highlight up or goes back a page, action 3 moves it down or goes
     * forward a page, and action 5 runs the highlighted item. Actions 18 and 19 act as the menu
     * and back keys. The menu is stacked bottom-up, so moving up raises menuIndex.
     */
    public final void keyPressed(int keyCode) {
    	int action = KeyCodeMapper.mapKeyToGameAction(keyCode);
		boolean repaintFlag = true;
		
		switch (action) {
		case 1:
			if (menuOpen) {
				// 菜单自下而上排列，序号增大即向上移动
				++menuIndex;
				// Clamped at the top row rather than wrapping to the bottom.
				if (menuIndex >= menuCount) {
					menuIndex = menuCount - 1;
				}
			} else {
				if (itemCount > itemsPerPage) {
					pageIndex--;
				}

				if (pageIndex < 0) {
					pageIndex = 0;
					repaintFlag = false;
				}
			}
			break;
		case 3:
			if (menuOpen) {
				--menuIndex;
				// Clamped at row 0 at the bottom rather than wrapping to the top.
				if (menuIndex < 0) {
					menuIndex = 0;
				}
			} else {
				if (itemCount > itemsPerPage) {
					pageIndex++;
				}
				// Forward paging stops on the last page, and the clamp suppresses the repaint.
				if (pageIndex >= pageCount) {
					pageIndex = pageCount - 1;
					repaintFlag = false;
				}
			}
			break;
		case 5:
			if (menuOpen) {
				onMenuItemSelected(menuIndex);
			} else {
				if(headerLines-pageIndex >0 ){
				}
			}
			break;
		case 18:
			handleMenuKey();
			break;
		case 19:
			handleBack();
			break;
		default:
		}
		// The repaint still runs after handleBack or handleMenuKey even if those switched to
		// another screen.
		if (repaintFlag) {
			repaint();
			serviceRepaints();
		}

	
    }
}
