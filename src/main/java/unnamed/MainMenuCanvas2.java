/*
 * Draws a full-screen icon grid menu between two banner images and turns key and pointer input
 * into menu actions. Mode 0 lays out six main items, any other mode four query items. The
 * constructor computes item positions from the screen size, the banner heights and the highlight
 * image height, then starts a timer that repaints the clock area once a minute. Key presses go
 * through KeyCodeMapper to move the static selectedIndex or activate it. Activation opens another
 * screen, places a call or starts an HttpRequest. goBack cancels the timer, clears
 * AdCanvas.subMenuIcons and shows MainMenuCanvas.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

public final class MainMenuCanvas2 extends Canvas{
	private int mode=0; // 0=一级菜单，1=二级菜单
    private String title = null; // 菜单标题
    private Displayable parentScreen = null; //父层屏幕
    private String[] menuItems = null; // 菜单项文字
	
	/**
	 * Heights of the top and bottom banner images; contentHeight is the space left between them,
	 * which is shared out among the icon rows.
	 */
	private int topBarHeight=0;
	private int bottomBarHeight=0;
	private int contentHeight=0;
	
	/**
	 * Entry 0 adds to the label offset below each icon and entry 1 is the label colour.
	 */
	private int[] textParams={3,0x547c00,0,0,0,0};
	/**
	 * Top-left x and y of each item, one row per item: six rows in mode 0 and four in mode 1.
	 */
	private int[][] itemPositions=null;
	
	private int screenHeight = 0;
	private int screenWidth = 0;
	/**
	 * Side of an item's square, taken from the highlight image height; it drives both the layout
	 * and pointer hit-testing.
	 */
	private int iconSize=0;
	private int hGap=0;
	private int vGap=0;
	/**
	 * Static, so a new menu canvas starts on the previous selection; only goBack resets it to 0.
	 */
	public static int selectedIndex=0;
	/**
	 * Row stride for moveUp and moveDown in mode 0: 3 in landscape, 2 otherwise, matching the
	 * column counts used by layoutMainMenu.
	 */
	private int columns=0; // 网格列数
	
	/**
	 * Repaints the clock area; cancelled by goBack and by executeItem for every item except
	 * calling customer service.
	 */
	private Timer repaintTimer=null;
	/**
     * 构造函数
     * @param mode int
     * @param parentScreen Displayable
     */
	public MainMenuCanvas2(int mode, Displayable parentScreen) {
        this.setFullScreenMode(true);
        System.gc();
        this.mode = mode;
        this.parentScreen = parentScreen;
        screenHeight = MainMidlet.screenHeight;
        screenWidth = MainMidlet.screenWidth;
        topBarHeight=AdCanvas.topBanner.getHeight();
        bottomBarHeight=AdCanvas.bottomBanner.getHeight();
        contentHeight=screenHeight-bottomBarHeight-topBarHeight;
        
        if(screenWidth>screenHeight){
        	columns=3;
        }
        else{
        	columns=2;
        }
        if (this.mode == 0) {
            layoutMainMenu();
        } else       {
            layoutSubMenu();
        }
        repaintTimer=new Timer();
		 // The first run comes after 100 ms, then one every 60 s. Only a bottom-centre strip is
		 // repainted, near where paint draws the current time. The strip is as wide as the
		 // small-font width of "放大" plus 8 and starts 5 pixels into the bottom banner.
		 repaintTimer.schedule(new TimerTask(){
				public final void run(){
					MainMenuCanvas2.this.repaint(MainMidlet.screenWidth/2-(MainMidlet.font_small.stringWidth("放大") + 8)/2,MainMidlet.screenHeight-AdCanvas.bottomBanner.getHeight()+5,MainMidlet.font_small.stringWidth("放大")+8,MainMidlet.font_small.getHeight());
}
			        },100,60*1000);
    }

    /**
     * 布局一级菜单: 根据"屏幕宽度>屏幕高度"的结果区分横竖向屏幕
     */
    private void layoutMainMenu()
       {
		this.menuItems = new String[]{"特约资讯", "快乐密钥", "呼叫客服", "推荐好友", "意见反馈", "我的信息"};
		this.title = "我的地盘";
		this.itemPositions=new int[6][2];
		iconSize=AdCanvas.selectionHighlight.getHeight();
		 
		// Landscape uses three columns and two rows with equal gaps: four horizontal gaps and
		// three vertical. For example, 320x240 with iconSize 60 and 30-pixel banners gives hGap
		// (320-180)/4 = 35 and vGap (180-120)/3 = 20. Item 4 then sits at x 2*35+60 = 130, y
		// 2*20+30+60 = 130.
		if (screenWidth > screenHeight) {
			int i;
			hGap=(screenWidth-3*iconSize)/4;
			vGap=(contentHeight-2*iconSize)/3;
		    // The loop runs over subMenuIcons, so that array must have no more entries than
		    // itemPositions has rows.
		    for (i=0; i<AdCanvas.subMenuIcons.length; i++) {
		        // 横屏可容纳3列菜单项
		        int column = i % 3;
		        if (column == 0) {
		        	itemPositions[i][0]=hGap;
		        	if(i<3){
		        		itemPositions[i][1]=vGap+topBarHeight;
		        	}
		        	else{
		        		itemPositions[i][1]=vGap*2+topBarHeight+iconSize;
		        	}	            
		        } else if (column == 1) {
		        	itemPositions[i][0]=2*hGap+iconSize;
		        	if(i<3){
		        		itemPositions[i][1]=vGap+topBarHeight;
		        	}
		        	else{
		        		itemPositions[i][1]=vGap*2+topBarHeight+iconSize;
		        	}   
		        } else if (column == 2) {
		        	itemPositions[i][0]=3*hGap+iconSize*2;
		        	if(i<3){
		        		itemPositions[i][1]=vGap+topBarHeight;
		        	}
		        	else{
		        		itemPositions[i][1]=vGap*2+topBarHeight+iconSize;
		        	}
		       }
		    }
		 
		} else {
			int i=0;
			// Portrait uses two columns and three rows, each row lifted 14 pixels. For example,
			// 240x320 with iconSize 60 and 30-pixel banners gives contentHeight 260, hGap
			// (240-120)/3 = 40 and vGap (260-180)/4 = 20. Item 5 is then at x 2*40+60 = 140, y
			// 3*20+30+120-14 = 196.
			for (i=0; i< AdCanvas.subMenuIcons.length; i++) {
				// 竖屏可容纳2列菜单项
		        int column = i % 2;
		        hGap=(screenWidth-2*iconSize)/3;
		        vGap=(contentHeight-3*iconSize)/4;
		        if(column==0){
		        	itemPositions[i][0]=hGap;
		        	if(i<2){
		        		itemPositions[i][1]=vGap+topBarHeight-14;
		        	}
		        	else if(2<=i&&i<4){
		        		itemPositions[i][1]=vGap*2+topBarHeight+iconSize-14;
		        	}
		        	 
		        	else if(i>=4){
		        		itemPositions[i][1]=vGap*3+topBarHeight+iconSize*2-14;
		        	}	            
		        }
		        else{
		        	itemPositions[i][0]=hGap*2+iconSize;
		        	if(i<2){
		        		itemPositions[i][1]=vGap+topBarHeight-14;
		        	}
		        	else if(2<=i&&i<4){
		        		itemPositions[i][1]=vGap*2+topBarHeight+iconSize-14;
		        	}
		        	 
		        	else if(i>=4){
		        		itemPositions[i][1]=vGap*3+topBarHeight+iconSize*2-14;
		        	} 
		        }
			}
		}
	        
	}

	/**
	 * 布局二级菜单: 无论横竖屏都布局成2X2网格
	 */
	private void layoutSubMenu()
	{
		this.menuItems = new String[]{"违章查询", "离港查询", "到港查询", "天气预报"};
		this.title = "快乐查询";
		this.itemPositions=new int[4][2];
		iconSize=AdCanvas.selectionHighlight.getHeight();
		
		// Same 2x2 formula in either orientation. For example, 240x320 with iconSize 60 and
		// 30-pixel banners gives hGap 40 and vGap (260-120)/3 = 46 after integer division. Item 2
		// is then at x 40, y 2*46+30+60-14 = 168.
		this.hGap=(screenWidth-2*iconSize)/3;
        this.vGap=(contentHeight-2*iconSize)/3;
		for (int i=0; i<AdCanvas.subMenuIcons.length; i++) {
			int col = i % 2;
			if (col == 0) {
				itemPositions[i][0]=hGap;
				if(i<2){
        			itemPositions[i][1]=vGap+topBarHeight-14;
        		}
        		else{
        			itemPositions[i][1]=vGap*2+topBarHeight+iconSize-14;
        		}                
	        } else {
	        	itemPositions[i][0]=hGap*2+iconSize;
	        	if(i<2){
        			itemPositions[i][1]=vGap+topBarHeight-14;
        		}
        		else{
        			itemPositions[i][1]=vGap*2+topBarHeight+iconSize-14;
        		}
	        }
	    }
	}

    /**
     * 绘制
     * @param g Graphics
     */
    public final void paint(Graphics g) {
    	// 绘制背景
    	
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0,0,screenWidth,screenHeight);
        // Each gradient colour is a 10-pixel band. Bands stack downward from below the top banner
        // and upward from the screen height minus the top banner height.
        for(int i=0;i<AdCanvas.gradientColors.length;i++){
			g.setColor(AdCanvas.gradientColors[i]);
			g.fillRect(0,AdCanvas.topBanner.getHeight()+i*10,screenWidth,10);
			g.fillRect(0,this.screenHeight-AdCanvas.topBanner.getHeight()-(i+1)*10,screenWidth,10);
		}
       int screenWidth = this.screenWidth;
       // 绘制上下按钮条
       g.drawImage(AdCanvas.topBanner, 0, 0, Graphics.LEFT |Graphics.TOP);
       g.drawImage(AdCanvas.bottomBanner, 0, this.screenHeight, Graphics.LEFT |Graphics.BOTTOM);
       // 绘制按钮文字
       int bottonY=this.screenHeight-23+5;
       int textY=bottonY;
       // Soft-key labels: "选择" at the left edge and "返回" at screenWidth - 38, near the 40-pixel
       // touch zones that pointerPressed checks.
       MainMidlet.outStr(5, textY, 4, MainMidlet.indexInFont("选择"), 0, g, 0xffffff);
       MainMidlet.outStr(screenWidth-5-12-4-12-4-12-4+15, textY, 4, MainMidlet.indexInFont("返回"), 0, g, 0xffffff);
       // 绘制标题
       MainMidlet.outStr(screenWidth / 2-22, 6, 2, MainMidlet.indexInFont(title), 0, g, 0xffffff);
       
       // 绘制菜单项
        for(int i = 0; i<AdCanvas.subMenuIcons.length; i++){
        	// The highlight is drawn first so the icon, drawn 10 pixels lower, lands on top of it.
        	// The label goes below by the first tile's height plus textParams[0] plus 12.
        	if(i==selectedIndex){
        		g.drawImage(AdCanvas.selectionHighlight, itemPositions[i][0]-4+2, itemPositions[i][1]+2, Graphics.LEFT | Graphics.TOP);
			}
        	
         	g.drawImage(AdCanvas.subMenuIcons[i], itemPositions[i][0], itemPositions[i][1]+10, Graphics.LEFT | Graphics.TOP);
            //绘制文字
            MainMidlet.outStr(itemPositions[i][0]+3-2, itemPositions[i][1]+AdCanvas.menuTiles[0].getHeight()+textParams[0]+4+2+ 1-2+2+3+2, 2, MainMidlet.indexInFont(menuItems[i]), 0, g, textParams[1]);
        }
        g.setFont(MainMidlet.font_small);
        g.setColor(0xffffff);
        // Current time in the small font near the bottom centre, the area the timer refreshes.
        g.drawString(CouponUtils.currentTime(), MainMidlet.screenWidth/2-16, MainMidlet.screenHeight-23+5, Graphics.TOP | Graphics.LEFT);
    }
	/**
	 * 激活一级菜单项
	 * @param index int
	 */
	private void executeItem(int index) {
		 // 呼叫客服后菜单仍在显示，时钟不停
		 if(repaintTimer != null && index != 2){
				repaintTimer.cancel();
				repaintTimer = null;
			}
		 switch (index) {
		case 0:
			//特约资讯
			if(AdCanvas.sceneId == 1){
				// When sceneId is 1, items 0 and 1 only show the not-yet-available alert.
				showComingSoonAlert();
			}else{
				 // Paging is reset to the first page before item 0's content is requested as
				 // request type 40, with the current screen passed to the request.
				 MainMidlet.Page=0;
				 AdCanvas.requestQuery = "p1="+MainMidlet.userId+"&p2="+"0";
				 new HttpRequest(40,AdCanvas.requestQuery,MainMidlet.midlet.getCurrent());
				 AdCanvas.requestQuery = null;
			}
			break;
		case 1:
			//快乐密钥
			if(AdCanvas.sceneId == 1){
				showComingSoonAlert();
			}else{
				new InputScreen(3, parentScreen, 0);
			}
			break;
		case 2:
			try{
				// Dials the service number through the platform. A failure shows an alert over
				// this canvas, and the timer keeps running because the menu stays on screen.
				MainMidlet.midlet.platformRequest("tel:"+AdCanvas.serviceNumber);
			}catch(Exception e){
				MainMidlet.midlet.showInfoMessage("出现异常，请返回", AlertType.INFO, this);
				e.printStackTrace();
			}
			break;
		case 3:
			// The current screen is stored in AdCanvas.returnScreen before the recommendation form
			// opens with the fixed message text.
			AdCanvas.returnScreen = MainMidlet.midlet.getCurrent();
			//推荐好友
			MainMidlet.MyContent = null;
			MainMidlet.MyContent = "登陆wap.sz1062.com下载\"快乐1062车主宝典\"，查看深圳实时路况，享受特约商户优惠，更多精彩尽在\"快乐1062车主宝典\"";
			new FriendRecommendForm(MainMidlet.MyContent);
			break;
		case 4:
			// Items 4 and 5 replace parentScreen with the currently shown screen, so a later
			// not-yet-available alert rebuilds the menu with that screen as its parent.
			this.parentScreen = MainMidlet.midlet.getCurrent();
			//意见反馈
			new InputScreen(2, parentScreen, 0);
			break;
		case 5:
			this.parentScreen = MainMidlet.midlet.getCurrent();
			//个人信息
			try {
				AdCanvas.requestQuery = null;
				AdCanvas.requestQuery = "p1=" + MainMidlet.userId +"&p2="+"0";
				new HttpRequest(8, AdCanvas.requestQuery, this.parentScreen);
				AdCanvas.requestQuery = null;			
			} catch (Exception ex) {
				ex.printStackTrace();
				// If building or sending the request throws, PromptForm 5 is opened instead.
				new PromptForm(5);
			}
			break;
		default:
			break;
		}
		// The repaint runs after every item, even when another screen has just been made current.
		repaint();
	}

	/**
     * 激活二级菜单项
	 * @param index int
	 */
    private void executeSubItem(int index)
	{
		// The query items open QueryForm with types 3, 2 and 1; weather sends request type 6 with
		// the current screen. Unlike executeItem, this leaves the repaint timer running.
		switch (index)
		{
			case 0:
					//违章查询
					new QueryForm(3, "违章查询");
					break;
			case 1:
					//离港查询
					new QueryForm(2, "离港查询");
					break;
			case 2:
					//到港查询
					new QueryForm(1, "到港查询");
					break;
			case 3:
                    // 天气预报
					parentScreen = MainMidlet.midlet.getCurrent();
	                String para = "p1="+MainMidlet.userId+"&p2="+"0";
					new HttpRequest(6, para, parentScreen);
					break;
			default:
				break;
		}
		this.repaint();
	}
    
    
    /**
     * 显示敬请期待提示框！
     */
	private Alert alert=null;
    /**
     * The alert stays until dismissed. Its only command rebuilds a mode-0 menu from this canvas's
     * parentScreen, which starts a new timer and keeps the static selection.
     */
    private void showComingSoonAlert(){
		alert = new Alert("", "此功能暂未开放!", null, AlertType.CONFIRMATION);
		// 设置为没有超时限制
	    alert.setTimeout(Alert.FOREVER);
	    // 添加"返回"按钮
	    final Command r = new Command("返回", Command.SCREEN, 1);
	    alert.addCommand(r);
	    MainMidlet.midlet.display.setCurrent(alert);
	    // 为提示框添加按钮响应事件
	    alert.setCommandListener(new CommandListener(){
	    	public final void commandAction(Command c, Displayable d){
	    		if (c == r){
					MainMidlet.midlet.display.setCurrent(new MainMenuCanvas2(0, MainMenuCanvas2.getParentScreen(MainMenuCanvas2.this)));
				}
	    	}
	    });
	}
    
    /**
     * 按键响应
     * @param keyCode int
     */
	public final void keyPressed(int keyCode){
		// KeyCodeMapper codes: 1 and 3 move a row, 2 and 4 move one item with wrap-around, and 5
		// (fire) activates. 18 and 19 are the left and right soft keys.
		int keyActionCode=KeyCodeMapper.mapKeyToGameAction(keyCode);
	       switch (keyActionCode)	{
	       case 1:	
	    	   this.moveUp();
	    	   break;
	       case 3:
	    	   this.moveDown();
	    	   break;
	       case 5:
	    	   if (mode == 0) {
	    		   this.executeItem(selectedIndex);
   	            } else	{
   	            	this.executeSubItem(selectedIndex);
				}
	    	   break;
	       case 2:
	    	   this.selectPrevious();
	    	   break;
	       case 4:
	    	   this.selectNext();
	    	   break;
	       case 18:
	    	   this.activateSelected();
	    	   break;
	       case 19:
	    	   this.goBack();
	    	   break;
	       default:
	    	   break;
			} 
	}

	public final void pointerPressed(int x,int y)     {  
		// Strips 40 pixels wide at the bottom left and right, lying inside the bottom banner, act
		// as the two soft keys.
		if(x<40&&(y>this.screenHeight-this.bottomBarHeight)){
			this.activateSelected();
			return;
		}
		else if(x>(this.screenWidth-40)&&(y>this.screenHeight-this.bottomBarHeight)){
	    	   this.goBack();
	    	   return;
	       }
			// Hit-testing uses open bounds over an iconSize square at each item's top-left, so a
			// tap exactly on an edge misses. A hit selects the item and runs it at once.
			for(int i=0;i<itemPositions.length;i++){
				if(x>itemPositions[i][0]&&x<itemPositions[i][0]+iconSize&&y>itemPositions[i][1]&&y<itemPositions[i][1]+iconSize){
					selectedIndex=i;
					 if (mode == 0) {
				    		   this.executeItem(selectedIndex);
			   	            } else	{
			   	            	this.executeSubItem(selectedIndex);
							}
				}
			}
	}
	
	
    /**
     * 选择上一个
     */
    private void selectPrevious() {
        if (this.selectedIndex > 0) {
            this.selectedIndex = this.selectedIndex - 1;
        } else {
            // Wraps from the first item to the last.
            this.selectedIndex = this.menuItems.length - 1;
        }
        this.repaint();
    }

    /**
     * 选择下一个
     */
    private void selectNext() {
        if (this.selectedIndex >= this.menuItems.length - 1) {
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = this.selectedIndex + 1;
        }
        this.repaint();
    }

    /**
     * 选择上一行
     */
    private void moveUp() {
        switch (this.mode) {
            case 0: // 一级菜单
            	// Moves by one row and wraps within the item count. For example, with six items
            	// and 3 columns, index 1 gives 1-3 = -2, then -2+6 = 4.
            	this.selectedIndex -= this.columns;
                 if (selectedIndex < 0) {
                    selectedIndex += menuItems.length;
                }
                break;
            case 1: // 二级菜单
            	// Mode 1 always uses a stride of 2, matching its 2x2 grid.
            	this.selectedIndex -= 2;
                 if (selectedIndex < 0) {
                    selectedIndex += menuItems.length;
                }
                break;
            default:
                break;
        }
        this.repaint();
    }

    /**
     * 选择下一行
     */
    private void moveDown() {
        switch (this.mode) {
            case 0: // 一级菜单
            	// For example, with six items and 3 columns, index 4 gives 7, then 7-6 = 1.
            	this.selectedIndex += this.columns;
                 if (selectedIndex >= menuItems.length) {
                    selectedIndex -= menuItems.length;
                }
                break;
            case 1: // 二级菜单
            	this.selectedIndex += 2;
                 if (selectedIndex >= menuItems.length)  {
                    selectedIndex -= menuItems.length;
                }
                break;
             default:
                break;
        }
        this.repaint();
    }

    /**
     * 激活选中的菜单项
     */
    private void activateSelected() {
    	if(this.mode==0){
    		this.executeItem(selectedIndex);
    	}
    	else{
    		this.executeSubItem(selectedIndex);
    	}
    }

    /**
     * 返回上一级
     */
    private void goBack(){
		// Resets the shared selection, stops the clock timer and drops the sub-menu icons before
		// the main menu canvas is shown.
		this.selectedIndex=0;
        if(repaintTimer!=null){
        repaintTimer.cancel();
        repaintTimer=null;
        }
       AdCanvas.subMenuIcons=null;
       MainMidlet.midlet.setCurrent( new MainMenuCanvas());
    }

	/**
	 * @return Displayable 父层屏幕parentScreen.
	 */
	public static Displayable getParentScreen(MainMenuCanvas2 man) {
		// Static accessor the alert listener uses to reach the parentScreen of the canvas that
		// created it.
		return man.parentScreen;
	}

}
