import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session extends Canvas implements Runnable {
	
	public Thread		gameThread				= null;
	
	public static int[]	pixelBuffer;
	public static Font[] fonts;
	public static long	 random					= 0;
	public static Image backgroundImage			= null;
	public static PageLoader state;
	public int state2 = -1;
	public static int bankSize = spriteTable.length;	
		
	public static byte[] statusFlags = new byte[bankSize];
	public static byte[] keyBuffer = new byte[22];
	public static byte[] keyBufferPrev = new byte[22];
	public short[] itemData = new short[100];
	public short[]objectY=new short[30];
	public String labels[] =new String[1];
	public static short currentStage=0;
	public static short scaleDivisor=2;
	public static short scaleFactor=2;
	public static byte difficulty2=3;

	public static int counter=0;

	
	
	
	
	public final void keyPressed(int k) {
		int f = -1;
		// Before the new key is recorded, every slot is released, so only one key is tracked at a
		// time.
		resetKeys();
		updateKeyStates();
		
		// raw device key codes mapped to key buffer slots
		switch(k) {
		case KEY_NUM0:f=5;break;
		case KEY_NUM1:f=6;break;
		case KEY_NUM2:f=7;break;
		case KEY_NUM3:f=8;break;
		case KEY_NUM4:f=9;break;
		case KEY_NUM5:f=10;break;
		case KEY_NUM6:f=11;break;
		case KEY_NUM7:f=12;break;
		case KEY_NUM8:f=13;break;
		case KEY_NUM9:f=14;break;
		case KEY_STAR:f=16;break;
		case KEY_POUND:f=15;break;
		case -7:f=17;break;
		case -6:f=18;break;
		case -3:f=1;break;
		case -4:f=2;break;
		case -2:f=3;break;
		case -5:f=4;break;
		case -1:f=0;break;
		default:
		}
		if(f>=0){
			// In state2 1 or 2 a mapped key only resets random; the release of all slots above has
			// still happened.
			if(
					state2==2||state2==1
			){
				random =0;
				return;
			}
			else{
				keyBuffer[f]=20;
				keyBufferPrev[f]=0;}
		
		}}
	
	public final void keyRepeated(int k) {
		
		
		
	}
	
	
	
	public final void keyReleased(int k) {
		
		switch(k) {
		case KEY_NUM0:keyBufferPrev[5]=10;break;
		case KEY_NUM1:keyBufferPrev[6]=10;break;
		case KEY_NUM2:keyBufferPrev[7]=10;break;
		case KEY_NUM3:keyBufferPrev[8]=10;break;
		case KEY_NUM4:keyBufferPrev[9]=10;break;
		case KEY_NUM5:keyBufferPrev[10]=10;break;
		case KEY_NUM6:keyBufferPrev[11]=10;break;
		case KEY_NUM7:keyBufferPrev[12]=10;break;
		case KEY_NUM8:keyBufferPrev[13]=10;break;
		case KEY_NUM9:keyBufferPrev[14]=10;break;
		case KEY_STAR:keyBufferPrev[16]=10;break;
		case KEY_POUND:keyBufferPrev[15]=10;break;
		case -7:keyBufferPrev[17]=10;break;
		case -6:keyBufferPrev[18]=10;break;
		case -1:keyBufferPrev[0]=10;break;
		case -3:keyBufferPrev[1]=10;break;
		case -4:keyBufferPrev[2]=10;break;
		case -2:keyBufferPrev[3]=10;break;
		case -5:keyBufferPrev[4]=10;break;
		}}
	
	
	
	/**
	 * Marks every slot for release, so the next updateKeyStates returns every slot to 10 (idle).
	 */
	public static final void resetKeys() {
		for(int i = 0; i < 22; i++) {
			keyBufferPrev[i] = 10;}}
	
	/**
	 * Key slots go 20 (pressed) to 30 (held) to 10 (idle). Each record is id, a flag, then key
	 * slots; its status becomes 5 if any slot was just pressed, else 10 if any is held, else 0.
	 */
	public static final void updateKeyStates() {
		for(int i = 0; i < bankSize; i++) {

			byte[] r = spriteTable[i];
			// With duplicate ids, every such record writes the status of the last one.
			int f = findRecordIndex(r[0]);
			int k;
			boolean pressed = false;
			boolean released2 = false;
			for(int j = 2, p = r.length; j < p; ++j) {
				k = r[j];
				if(keyBuffer[k] == 20)										pressed = true;
				else if(keyBuffer[k] == 30) 									released2 = true;  
			}
			
		
			if(pressed)
				statusFlags[f]=5;
				else if(released2)
						statusFlags[f]=10;
				else
				statusFlags[f] = 0;
			}
		
		// Runs after the statuses are set, so a press reads as 5 for exactly one update before
		// aging to 30.
		for(int i = 0; i < 22; i++) {
			if(keyBuffer[i] == 20)		keyBuffer[i] = 30;
			// A release noted in keyBufferPrev (10, or 40) takes effect here, not in keyReleased
			// itself.
			if(keyBufferPrev[i] == 10||
					keyBufferPrev[i] == 40) {
				keyBuffer[i] = 10;
				keyBufferPrev[i] = 0;
			}
		}
	}
	
	
	/**
	 * Scans from the end, so the highest matching index wins; -1 when the id is absent.
	 */
	public static final int findRecordIndex(int id) {
		int result = -1;
		for(int i = bankSize - 1; i >= 0; --i) {
			if(id == spriteTable[i][0]) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * True on the update a key is pressed; while held, only if the record's flag byte is 15. False
	 * for unknown ids.
	 */
	public static final boolean isAvailable(int id) {
		int k;
		boolean inactive = false;
		if((k = findRecordIndex(id)) >= 0&& !(
				inactive = (statusFlags[k] == 5))) {
			boolean released;
			byte[] status=spriteTable[k];
			if(released =
					(statusFlags[k] == 10))
				inactive = status[1]==15;
		}
		
		return inactive;
	}
	public static final void clearStatus() {
		for(int i = 0, l = statusFlags.length; i < l; ++i) {
			statusFlags[i] = 0;
		}
	}
	/**
	 * Only the last record with this id is described. Slots 17 and 21 share one label, as do 18
	 * and 20; other unlisted slots are skipped. Gives "" when nothing matches.
	 */
	public static final String describeRecord(int id) {
		String	result = null;
		int i = spriteTable.length; 
		while(--i >= 0) {
			byte[] status;
			if((status = spriteTable[i])[0] != id) continue;
			for(int j = 2, l = status.length, key; j < l; ++j) {
				key = status[j];
				int key2 = -1;
				// key buffer slot to its label index
				switch(key) {
				case 0:key2 = 28;break;
				case 1:key2 = 26;break;
				case 2:key2 = 27;break;
				case 3:key2 = 25;break;
				case 4:key2 = 24;break;
				case 5:key2 = 		29;break;
				case 6:key2 = 		30;break;
				case 7:key2 = 		31;break;
				case 8:key2 = 		32;break;
				case 9:key2 = 		33;break;
				case 10:key2 = 		34;break;
				case 11:key2 = 		35;break;
				case 12:key2 = 		36;break;
				case 13:key2 = 		37;break;
				case 14:key2 = 		38;break;
				case 15:key2 = 39;break;
				case 16:key2 = 		40;break;
				case 17:
				case 21:key2 = 42;break;
				case 18:
				case 20:key2 = 41;break;
				}
				if(key2 != -1) {
					if(result == null) result = "";
					else	 result += ", ";
					result += Screen.getLabel(key2);
				}
				
			}
			break;
		}
		if(result == null)result = "";
		return result;
	}
	
	
	
	public static final Object[] createListState(int width, int	height, int flags, int scrollIcon) {
		Object[] listState					= new Object[3];
		// 0 flags, 1 scroll icon, 2 width, 3 height, 4/5 scroll position, 6/7 scroll speed, 8/9 content size
		int[] data						= new int[10];
		data[0]					= flags;
		// Room for the scroll icon; multiplied before dividing, so with scale 2/2 this takes 6.
		data[2]					= width; if(scrollIcon != 0)
			data[2]					-= 6 * scaleFactor / scaleDivisor;
		data[3]					= height;
		data[1] = scrollIcon;
		Vector	items							= new Vector();
		Vector	itemInfo						= new Vector();
		listState[0]						= data;
		listState[1]						= items;
		listState[2]						= itemInfo;
		return listState;
	}
	
	/**
	 * info holds align flags, width, height, font index, then three values passed to
	 * Screen.drawText; this method fills width and height.
	 */
	public static final void addItem(Object[] state, Object item, int[] info) {
		synchronized(state) {
			int[] data       = (int[]) state[0];
			Vector items     = (Vector) state[1];
			Vector itemInfo  = (Vector) state[2];
			if(item instanceof String) {
				int 
				h = fonts[info[3]].getHeight();
				
				// Bit 1 keeps the string on one line; with bit 4 too, items run side by side, so
				// widths add and height is the tallest.
				if((data[0] & 1) ==1) {
					items.addElement(item);
					itemInfo.addElement(info);
					int w = fonts[info[3]].stringWidth((String) item);
					info[1] = w;
					info[2] = h; 
					if((data[0] & 5) == 5) {
						data[8] += w;
						data[9] = Math.max(data[9], h);
					} 
					else {
						data[8] = Math.max(data[8], w);
						data[9] += h;
					}
					
				}
				else {
				     // Every wrapped line shares the same info array, each counted at the full
				     // list width.
				     String[] lines = Screen.wrapText((String) item, fonts[info[3]],
						 data[2], 0);
					 int w2 = data[2];
					 info[1] = w2;
					 info[2] = h; 
					 for(int i = 0; i < lines.length; ++i) {
							items.addElement(lines[i]);
							itemInfo.addElement(info);
							
							data[9] += h;
						}
					 
					 data[8] = Math.max(data[8], w2);
				}
			}
			if(item instanceof Byte) {
				int w = 0;
				Byte cof = (Byte) ((Object) item);
				byte emptyColor = ((Byte)((Object) cof)).byteValue();
				items.addElement(item);
				itemInfo.addElement(info);
				info[1] = w;
				info[2] = emptyColor;

			}
			if(item instanceof Integer) {
				Integer roof = (Integer) ((Object) item);
				short roofNum = ((Integer)((Object) roof)).shortValue();
				// itemTable has 10 shorts per icon: offset 4 is width, 5 is height.
				short h =  Screen.itemTable[roofNum*10+5];
				info[1] = Screen.itemTable[roofNum*10+4];
				info[2] = h;
				data[9]+=h;
			
				items.addElement(item);
				itemInfo.addElement(info);
			}
			if(item instanceof Entity) {
				Entity entity = (Entity) ((Object) item);
				short id = ((Entity)((Object) entity)).id;
				String label = ((Entity)((Object) entity)).name;
				// Row height is the taller of icon and font.
				short h =Screen.itemTable[id*10+5];
				int h2 = fonts[info[3]].getHeight();
				if(h2 > h) h = (short) h2;
				int w = Screen.itemTable[id*10+4] + fonts[info[3]].stringWidth(label);
				info[1] = w;
				info[2] = h;
				data[9] += h;
				items.addElement(item);
				itemInfo.addElement(info);

			}
			
			
		}
	}
	
	public static final void drawList(Graphics g, Object[] state, int x, int y, int align) {
		synchronized(state) {
			int[] data       = (int[]) state[0];
			// Also keeps the modulo below from dividing by zero.
			if(data[8] == 0 || data[9] == 0) return;
			// When everything fits and no scrolling happens, half the icon margin centres the
			// content.
			if(data[3] >= data[9] && data[1] != 0)  x += 6 * scaleFactor / (scaleDivisor * 2);
			Vector items     = (Vector) state[1];
			Vector itemInfo  = (Vector) state[2];
			if(align != 0) {
				if((align & 1) == 1) {
					x -= data[2] / 2;
				}
				else if((align & 8) == 8) {
					x -= data[2];
				}
				if((align & 2) == 2) {
					y -= data[3] / 2;
				}
				else if((align & 0x20) == 32) {
					y -= data[3];
				}
			}
			// Scroll speed is applied once per draw, and not while paused.
			if(!Screen.session.paused) {
				data[4] += data[6];
				data[5] += data[7];
			}
			// Java's % keeps the dividend's sign, so negative offsets are brought back into
			// 0..size-1.
			if((data[0] & 2) == 2) {
				data[4] %= data[8];
				data[5] %= data[9];
				if(data[4] < 0) data[4] += data[8];
				if(data[5] < 0) data[5] += data[9];
			}
			else if((data[0] & 5) == 5) {
				if(data[8] > data[2]) data[4] %= data[8];
				else {
					data[4] = 0;
					data[6] = 0;
				}
				
			}
			
			
			
			else if((data[0] & 8) == 8) {
				// Bounce mode: speed flips once the offset leaves either end.
				if(data[4] > data[8] - data[2] || data[4] < 0) data[6] *= -1;
				if(data[5] > data[9] - data[3] || data[5] < 0) data[7] *= -1;
			}
			
			else {
				// clamp takes the lower bound second and the upper bound third.
				data[4] = clamp(data[4], 0, data[8] - data[2]);
				if(data[9] > data[3])data[5] = clamp(data[5], 0, data[9] - data[3]);
				else {
					data[5] = 0;
					data[7] = 0;
				}
			} 
			int  cx = g.getClipX();	
			int  cy = g.getClipY();
			int  clipHeight = g.getClipHeight();
			int  clipWidth = g.getClipWidth();
			// visible area: the list's box cut by the current clip
			int  cw =  Math.min(cx - x + clipWidth, data[2]);
			int  ch = Math.min(cy - y + clipHeight, data[3]);
		    x = Math.max(cx, x);
		    y = Math.max(cy, y);
		 

			if(cw <= 0 || ch <= 0) return;
			
			g.setClip(x, y, cw, ch);
			
			// Zero horizontal speed means vertical layout; otherwise items are laid out left to
			// right.
			if(data[6] == 0) { 
				int vOffset = data[5];
				int s = vOffset + data[3];
				vOffset = -vOffset;
				
				for(int i = 0; i < items.size(); ++i) {
					
					Object item = items.elementAt(i);
					int[] info = (int[]) itemInfo.elementAt(i);
					
					int start = vOffset + y;
					// Rows entirely above the top are skipped, only advancing the offset.
					if(vOffset + info[2] < 0) {
						vOffset += info[2];
						continue;
					}
					if(item instanceof String) {
						int textX;
						int anchor;
						switch(info[0] & 0xd) {
						case 1:textX = x + cw / 2;anchor = 1;break;
						case 8:textX = x + cw;anchor = 2;break;
						default:textX = x;anchor = 0;break;
						}
						Screen.drawText(g,textX, start, (String) item, info[3], anchor, info[4], info[5], info[6]);
					}
					
					if(item instanceof Integer) {
						Integer roof = (Integer) ((Object) item);
						short roofNum = ((Integer)((Object) roof)).shortValue();
						int textX;
						switch(info[0] & 0xd) {
						case 1:textX = x + (cw - info[1]) / 2;break;
						case 8:textX = x + cw - info[1];break;
						default:textX = x;break;
						}
						Screen.drawIcon(g,textX, start, roofNum, 0);
					}
					
					
					if(item instanceof Entity) {
						Entity entity = (Entity) ((Object) item);
						short id = ((Entity)((Object) entity)).id;
						String label = ((Entity)((Object) entity)).name;
						short iconOffset = (short) ((info[2] - Screen.itemTable[id*10+5])/2);
						short labelOffset = (short) ((info[2] - fonts[info[3]].getHeight())/2);
						int textX;
						switch(info[0] & 0xd) {
						case 1:textX = x + (cw - info[1]) / 2;break;
						case 8:textX = x + cw - info[1];break;
						default:textX = x;break;
						}
						Screen.drawIcon(g,textX, start+iconOffset, id, 0);
					
						Screen.drawText(g,
								textX + Screen.itemTable[id*10+4],start+labelOffset, 
								label, info[3], 0, 
								info[4], info[5], info[6]);
					}
					
	
					vOffset += info[2];
					
					if(vOffset > s) break;
				}
			}
			else {
				
				int hOffset = data[4];
				int s = hOffset + data[2];
				hOffset =  -hOffset;
				for(int i = 0; i < items.size(); ++i) {
					Object item = items.elementAt(i);
					int[] info = (int[]) itemInfo.elementAt(i);
					int start = hOffset + x;
					if(hOffset + info[1] < 0) {
						hOffset += info[1];
						continue;
					}
					if(item instanceof String) {
						int textY;
						int anchor;
						switch(info[0] & 0x32) {
						case 2:textY = y + ch / 2;anchor = 16;break;
						case 16:textY = y;anchor = 0;break;
						default:textY = y + ch;anchor = 32;break;
						}
						String label = (String) item;
						if(data[6] == 0)label = label + label;
						// Drawing the text twice lets a wrapping marquee show its start again
						// after its end.
						Screen.drawText(g,start, textY, label + label, info[3], anchor, info[4], info[5], info[6]);
					}
					hOffset += info[1];
					if(hOffset > s) break;
				}
			}
			// Icons are drawn outside the list's clip; the caller's clip is restored at the end.
			Screen.resetClip(g);
			if(data[1] != 0) {
				int d = Screen.itemTable[data[1]*10+5];
				// Top arrow while scrolled down; frame 1 at the bottom while content remains
				// below.
				if(data[5] > 0)
					Screen.drawIcon(g,x + cw - 1, y, data[1], 0);
				if(data[3] < data[9] - data[5])
					Screen.drawIcon(g,x + cw - 1, y + ch - d, data[1], 1);
			}
			g.setClip(cx, cy, clipWidth, clipHeight);
		}
	}
	
	private static final int clamp(int k, int mx, int mn) {
		if(k < mx) return mx;
		if(k > mn) return mn;
		return k;
	}

	

	public static final void setScroll(Object[] state, int x, int y) {
		synchronized(state) {
			int[] data  = (int[]) state[0];
			data[6] = x;
			data[7] = y;
		}
	}

	public static final boolean isAtEnd(Object[] state) {
		synchronized(state) {
			int[] data  = (int[]) state[0];
			// Also true for a list with no content.
			return data[3] >= data[9] - data[5];
		}
	}
	
	public final void setFlag(int index, boolean showing) {
		if(showing) itemData[index * 10 + 5] = 1;
		else							itemData[index * 10 + 5] = 0;
	}
	
	/**
	 * itemData holds 10 shorts per index: 0-3 bounds, 4 align, 5 shown flag, 6-9 these values; 100
	 * shorts give indices 0-9.
	 */
	public final void setItemExtra(int index, int a, int b, int c, int d) {
		itemData[index * 10 + 6] = (short) a;
		itemData[index * 10 + 7] = (short) b;
		itemData[index * 10 + 8] = (short) c;
		itemData[index * 10 + 9] = (short) d;
	}
	
	public final void setItemBounds(int index, int x, int y, int w, int h, int align) {
		itemData[index * 10 + 0] = (short) x;
		itemData[index * 10 + 1] = (short) y;
		itemData[index * 10 + 2] = (short) w;
		itemData[index * 10 + 3] = (short) h;
		itemData[index * 10 + 4] = (short) align;
		setFlag(index, true);
	}
	
	
	/**
	 * Three shorts per slot, so 30 give slots 0-9; the third is always reset to 0.
	 */
	public final void setSlot(int slot, int index, int type) {
		objectY[slot * 3 + 0] = (short) index;
		objectY[slot * 3 + 1] = (short) type;
		
		objectY[slot * 3 + 2] = (short) 0;
	}
	
	public final void drawText(String label, int index, int type, Graphics g, int x, int y, int align) {
		// Drawn only while the shown flag is set.
		if(itemData[index * 10 + 5] == 1) {
			String[] sl;
			// wrap to the item's width when its align flags ask for it
			if(
					(itemData[index * 10 + 4] & 0x20) == 32
			) {
				sl =
						Screen.wrapText(label, fonts[type], itemData[index * 10 + 2], 0);
			}
			else {
				// Reuses the one-element labels array, overwriting it on each call.
				sl = labels;
				sl[0] = label;
			}

			
			drawLines(sl, index, type, g, x, y, align);
		}

		
	}

}
