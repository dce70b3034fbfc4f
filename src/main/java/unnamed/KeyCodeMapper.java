/*
 * Translates a raw key code into a small action number used by the menu screens. The digit, star
 * and pound keys map straight from the key code. Every other key is resolved through the platform
 * game action, with the soft keys folded into two shared codes. A throwaway canvas instance
 * supplies the lookup, because getGameAction is an instance method.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyCodeMapper extends Canvas{
      /**
       * Pairs of left and right soft-key codes, checked in order when a key has no directional or
       * fire game action; column 0 yields 18 and column 1 yields 19.
       */
      public static int[][] softKeyCodes = {
             {-6, -7},
             {-21, -22},
             {21, 22}
      };

      public static int mapKeyToGameAction(int keyCode){
             KeyCodeMapper kcm = new KeyCodeMapper();
             int action = 0;
             // The game action is looked up for every key before the switch, although digit, star
             // and pound keys then ignore it.
             int gameAction = kcm.queryGameAction(keyCode);
             switch (keyCode)
             {
               // Key codes 35 and 42 are the '#' and '*' keys, and 48 to 57 are '0' to '9', so
               // digit d gives action d + 6; for example '3' (51) gives 9.
               case 35:
                 action=16;
                 break;
               case 42:
                 action=17;
                 break;
               case 48:
                  action=6;
                  break;
               case 49:
                  action=7;
                 break;
               case 50:
                  action=8;
                 break;
               case 51:
                  action=9;
                 break;
               case 52:
                  action=10;
                 break;
               case 53:
                  action=11;
                 break;
               case 54:
                  action=12;
                 break;
               case 55:
                  action=13;
                 break;
               case 56:
                  action=14;
                 break;
               case 57:
                  action=15;
                 break;
               default:
                  // MIDP game actions UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8 become 1, 2, 4, 3
                  // and 5 respectively.
                  switch (gameAction)
                  {
                     case 1:
                        action=1;
                        break;
                    case 6:
                        action=3;
                        break;
                    case 2:
                        action=2;
                        break;
                    case 5:
                        action=4;
                        break;
                    case 8:
                        action=5;
                        // A device that reports FIRE for soft key code -6 or -7 still gets 18 or
                        // 19, overriding the 5 set just above.
                        if (keyCode == -6) // 两个按键合二为一
                        { action = 18; }
                        if (keyCode == -7) // 两个按键合二为一
                        { action = 19; }
                        break;
                    default:
                        for (int c = 0; c < softKeyCodes.length; c++)
                        {
                              if (keyCode == softKeyCodes[c][0])
                              {
                                     action = 18;
                                     // This break leaves only the for loop, so the first matching
                                     // pair wins.
                                     break;
                               }
                              if (keyCode == softKeyCodes[c][1])
                              {
                                action = 19;
                                 break;
                              }
                        }
                        break;
                       }

                   break;
               }

                return action;
       }

       private int queryGameAction(int keyCode) {
           return this.getGameAction(keyCode);
        }

       public final void paint(Graphics g){
        }

}
