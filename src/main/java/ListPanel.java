import javax.microedition.lcdui.Graphics;

public final class ListPanel {

	public static BitmapFont font;
	private static Sprite source;
	private static Object[] items;
	public static int[] itemValues;
	private static int[] values;
	private static int timeout;
	public static int mode;
	public static int progress;
	private static int blinkTimer;
	private static char[] titleText;
	private static char[] subtitleText;
	private static int originX;
	private static int originY;
	private static int width;
	private static int height;
	private static int flags;
	public static boolean ready;
	private static int[] layoutResult = new int[2];
	public static int selectedIndex;
	private static char[][] layoutData;
	private static int lineCount;
	private static int visibleLines;
	private static int pageIndex;
	private static int contentSize;
	private static int scrollOffset;
	private static int keyHoldTimer;
	public static boolean needsRedraw = true;
	private static boolean firstPaint = true;
	private static int alignMode = 1;
	public static boolean highlightBox = true;
	private static int rowHeight = 0;
	private static long now = 0L;
	private static long lastFrameTime = 0L;
	private static long frameDelta = 0L;
	private static boolean firstFrame = true;
	public static int focusIndex = -1;
	public static boolean highlightFocus = false;
	private static int selectionX;
	public static int animFrame;
	public static int currentLine;
	private static int itemHeight;
	private static boolean wide = false;
	private static boolean boxed = false;
	public static boolean fullScreen = false;
	private static boolean hasHeader = false;
	private static int leftPadding = 0;
	private static int topPadding = 60;
	private static int boxedX;
	private static int scrollBase;
	private static int progressRemainder = -1;
	private static int progressStep = -1;
	private static String loadingLabel;
	private static boolean backgroundEnabled = false;
	private static boolean canScroll = false;

	public static void setMode(int mode) {
		ready = false;
		ListPanel.mode = mode;
		if (firstPaint) {
			originX = 0;
			originY = 0;
			width = Sprite.k_screenWidth;
			height = Sprite.k_screenHeight;
			flags = 0;
		} else {
			firstPaint = true;
		}
		source = null;
		items = null;
		layoutData = null;
		progress = 0;
		setTitles(null, null);
		itemHeight = 12;
		rowHeight = 12;
		if (loadingLabel == null) {
			loadingLabel = Sprite.getString(570360171);
		}
	}

	public static void showItemList(String[] labels, int style, String title, String subtitle) {
		setMode(1);
		Object[] pair = Sprite.filterByMask(labels, style);
		items = (Object[])pair[0];
		itemValues = (int[])pair[1];
		selectedIndex = 0;
		setTitles(title, subtitle);
		refresh();
	}

	private static void setTitles(String title, String subtitle) {
		titleText = null;
		subtitleText = null;
		if (title != null) {
			titleText = title.toCharArray();
		}
		if (subtitle != null) {
			subtitleText = subtitle.toCharArray();
		}
	}

	public static void showMessage(String content, String title, String subtitle) {
		setMode(2);
		items = new String[]{content};
		setTitles(title, subtitle);
		refresh();
	}

	public static void showProgress() {
		setMode(3);
		timeout = 0;
		refresh();
		progressRemainder = -1;
	}

	public static void showCustom(Sprite sprite) {
		setMode(4);
		source = sprite;
		timeout = 3000;
		refresh();
	}

	public static void showValues(String[] labels, int[] vals) {
		setMode(5);
		items = labels;
		values = vals;
		setTitles(null, null);
		refresh();
	}

	private static void refresh() {
		String text = null;
		switch (mode) {
			case 1: {
				StringBuffer buffer = new StringBuffer(200);
				int i;
				if (alignMode == 0) {
					for (i = 0; i < items.length; ++i) {
						buffer.append(items[i]).append('\n');
					}
				} else if (alignMode == 1) {
					for (i = 0; i < items.length; ++i) {
						buffer.append('\u000b').append(items[i]).append('\n');
					}
				}
				text = buffer.toString();
				break;
			}
			case 2:
				text = (String)items[0];
				break;
			case 3:
				layoutBounds(width, height);
				break;
			case 4:
				layoutBounds(source.getWidth(), source.getHeight());
				break;
			case 5:
				text = buildNumberedList();
		}
		if (text != null) {
			layoutText(text);
		}
		ready = true;
	}

	private static String buildNumberedList() {
		int spaceWidth = font.charWidth(' ');
		StringBuffer buffer = new StringBuffer(200);
		String[] numbers = new String[values.length];
		int maxNumberWidth = 0;
		int i;
		for (i = 0; i < values.length; ++i) {
			numbers[i] = String.valueOf(i + 1);
			maxNumberWidth = Math.max(maxNumberWidth, font.stringWidth(numbers[i]));
		}
		int prefixWidth = maxNumberWidth + font.stringWidth(". ");
		for (i = 0; i < values.length; ++i) {
			String valueText = String.valueOf(values[i]);
			int padding = width - 1 - prefixWidth - font.stringWidth((String)items[i])
					- font.stringWidth(valueText);
			int leftPad = maxNumberWidth - font.stringWidth(numbers[i]);
			while (--leftPad >= 0) {
				buffer.append('\u0002');
			}
			buffer.append(numbers[i]).append(". ").append(items[i]);
			int spaces = padding / spaceWidth;
			int remainder = padding - spaces * spaceWidth;
			while (--spaces >= 0) {
				buffer.append(' ');
			}
			while (--remainder >= 0) {
				buffer.append('\u0002');
			}
			buffer.append(valueText).append('\n');
		}
		return buffer.toString();
	}

	private static void layoutText(String text) {
		if (text != null) {
			pageIndex = 0;
			layoutData = font.wrapText(text, width);
			lineCount = layoutData[1].length;
			int maxWidth = 0;
			if (boxed) {
				if (wide) {
					int rows = height / (itemHeight + 2);
					visibleLines = Math.min(lineCount, rows);
					contentSize = lineCount * (itemHeight + 2);
					scrollOffset = 0;
					if (rows > visibleLines) {
						topPadding = 40 + ((rows - visibleLines) * (itemHeight + 2) >> 1);
					} else {
						topPadding = 40;
					}
					int boxHeight = visibleLines * (itemHeight + 2);
					leftPadding = 18;
					if ((flags & 64) != 0) {
						for (int i = 0; i < layoutData[3].length; i++) {
							maxWidth = Math.max(layoutData[3][i], maxWidth);
						}
					} else {
						maxWidth = width;
					}
					layoutBounds(maxWidth, boxHeight);
					return;
				}
				int rows = height / (rowHeight + 2);
				visibleLines = Math.min(lineCount, rows);
				contentSize = lineCount * (rowHeight + 2);
				scrollOffset = 0;
				if (rows > visibleLines) {
					topPadding = originY + (rows - visibleLines) * (rowHeight + 2) >> 1;
				}
				int boxHeight = visibleLines * (rowHeight + 2);
				if ((flags & 64) != 0) {
					for (int i = 0; i < layoutData[3].length; i++) {
						maxWidth = Math.max(layoutData[3][i], maxWidth);
					}
				} else {
					maxWidth = width;
				}
				boxedX = 18;
				int centerOffset = 100 - visibleLines * (rowHeight + 2) >> 1;
				scrollBase = topPadding - centerOffset + 8 - 30;
				layoutBounds(maxWidth, boxHeight);
				return;
			}
			visibleLines = Math.min(lineCount, height / font.lineHeight());
			contentSize = lineCount * font.lineHeight();
			scrollOffset = 0;
			if ((flags & 64) != 0 & Sprite.k_screenId != 3) {
				for (int i = 0; i < layoutData[3].length; ++i) {
					maxWidth = Math.max(layoutData[3][i], maxWidth);
				}
			} else {
				maxWidth = width;
			}
			layoutBounds(maxWidth, visibleLines * font.lineHeight());
		}
	}

	public static void moveSelection(int index) {
		if (mode == 1) {
			selectedIndex = (index + items.length) % items.length;
			animFrame = 0;
			if (contentSize > height) {
				int lineH = font.lineHeight();
				if (boxed) {
					if (wide) {
						lineH = itemHeight + 2;
					} else {
						lineH = rowHeight + 2;
					}
				}
				int rem = scrollOffset % lineH;
				int topLine;
				int bottomLine = (topLine = scrollOffset / lineH + (rem > 0 ? 1 : 0)) + (visibleLines
						- ((lineH - rem) % lineH > height % lineH ? 2 : 1));
				if (selectedIndex < topLine) {
					scrollOffset = selectedIndex * lineH;
				} else if (selectedIndex > bottomLine) {
					if (wide) {
						scrollOffset = (selectedIndex + 1) * lineH - visibleLines * lineH;
					} else {
						scrollOffset = (selectedIndex + 1) * lineH - height;
					}
				}
			}
		}
	}

	public static final void showFontTest() {
		if (Sprite.k_cheatsEnabled && Sprite.k_fontTestRequested) {
			String text;
			if ((text = Sprite.getString(570360205)) == null) {
				showMessage("codeString null", "Font Test", "");
			} else {
				setBounds(Sprite.k_halfWidth, Sprite.k_halfHeight / 2, 0, 0, 404);
				showMessage(text, "Font Test", "");
			}
		}
	}

	public static void update(int delta) {
		if (!ready) {
			return;
		}
		canScroll = false;
		blinkTimer += delta;
		boolean upPressed = Sprite.isKeyPressed(256);
		boolean downPressed = Sprite.isKeyPressed(128);
		boolean selectPressed = Sprite.isKeyPressed(16810000);
		if (Sprite.isKeyHeld(384)) {
			if (!upPressed && !downPressed) {
				if ((keyHoldTimer -= delta) <= 0) {
					if (Sprite.isKeyHeld(256)) {
						upPressed = true;
					} else if (Sprite.isKeyHeld(128)) {
						downPressed = true;
					}
					keyHoldTimer = 150;
				}
			} else {
				keyHoldTimer = 500;
			}
		}
		int visible = height;
		switch (mode) {
			case 1:
				if (upPressed && InputState.pending) {
					moveSelection(selectedIndex - 1);
					InputState.pending = false;
				} else if (downPressed && InputState.pending) {
					moveSelection(selectedIndex + 1);
					InputState.pending = false;
				}
				break;
			case 2:
			case 5:
				canScroll = true;
				if (contentSize <= visible) {
					break;
				} else {
					int step = font.lineHeight();
					if (upPressed) {
						scrollOffset = Math.max(0, scrollOffset - step);
					} else if (downPressed && scrollOffset < contentSize - height) {
						scrollOffset += step;
					}
					break;
				}
			case 3:
			default:
				break;
			case 4:
				if (!Sprite.isTimerActive()) {
					Sprite.startTimer(0, timeout);
				} else if (Sprite.tickTimer(0, delta) || selectPressed) {
					mode = 6;
				}
				break;
			case 20:
			case 21:
				if (selectPressed) {
					now = System.currentTimeMillis();
					if (lastFrameTime == 0L) {
						lastFrameTime = now;
					}
					frameDelta = now - lastFrameTime;
					lastFrameTime = now;
					if (!firstFrame && frameDelta < 400L) {
						break;
					}
					firstFrame = false;
					if (lineCount == visibleLines) {
						mode = 0;
						break;
					}
					int lastPage = lineCount % visibleLines == 0 ? lineCount / visibleLines - 1
							: lineCount / visibleLines;
					if (++pageIndex > lastPage) {
						mode = 0;
						break;
					}
					scrollOffset += visibleLines * font.lineHeight();
				}
				break;
			case 22:
				if (Level.exitIcon != null && Level.exitIcon.isIdle()) {
					Level.exitIcon.queueAction(delta, false);
				}
		}
	}

	public static void paint(Graphics g) {
		if (!ready) {
			return;
		}
		if (!needsRedraw) {
			Sprite.sleep(85L);
			return;
		}
		int drawX = originX;
		int drawY = originY;
		int clipW = width;
		int clipH = height;
		if (boxed) {
			g.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
			drawTitles(g, drawX, scrollBase, clipW);
		} else {
			drawTitles(g, drawX, drawY, clipW);
		}
		if (mode != 20 && mode != 21 && mode != 22) {
			g.setClip(drawX, drawY, clipW, clipH);
		}
		int offset;
		switch (mode) {
			case 1:
				int baseX = drawX;
				int baseY = drawY;
				if (wide) {
					drawBackground(g);
				} else if (hasHeader) {
					drawBackground(g);
				}
				if (!highlightBox) {
					g.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
					Sprite.clearScreen(g);
					g.setColor(10626560);
					g.fillRect(0, baseY + selectedIndex * font.lineHeight() - scrollOffset,
							Sprite.k_screenWidth, font.lineHeight());
				} else {
					g.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
					selectionX = 0;
					int highlightY;
					if (wide) {
						selectionX = leftPadding;
						highlightY = topPadding + selectedIndex * (itemHeight + 2) - scrollOffset;
					} else if (boxed) {
						selectionX = boxedX;
						highlightY = topPadding + selectedIndex * (itemHeight + 2) - scrollOffset;
					} else {
						selectionX = baseX;
						highlightY = topPadding + selectedIndex * rowHeight - scrollOffset;
					}
					if (highlightFocus) {
						g.setColor(16711680);
						g.fillRect(selectionX, highlightY,
								Sprite.k_screenWidth - selectionX - selectionX, itemHeight);
					} else {
						g.setColor(10626560);
						g.fillRect(selectionX, highlightY,
								Sprite.k_screenWidth - selectionX - selectionX, itemHeight);
					}
				}
				if (Sprite.k_demoFlags[2] && Sprite.k_screenId == 18) {
					font.drawString(g, Sprite.getString(570360175), Sprite.k_halfWidth,
							Sprite.k_screenHeight - font.lineHeight(), Graphics.TOP | Graphics.HCENTER);
				}
				// falls through: the list lines are drawn like message text
			case 2:
			case 5:
				drawItems(g, drawX, drawY, clipW, clipH);
				return;
			case 3:
				g.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
				g.setColor(5898247);
				int barY = Sprite.k_screenHeight / 6 * 5 - itemHeight;
				clipW = Sprite.k_screenWidth - 14 - 14;
				g.fillRect(14, barY, clipW, itemHeight);
				g.setColor(10626560);
				offset = clipW / 100 * progress;
				if (progressRemainder == -1) {
					progressRemainder = clipW % 100;
					progressStep = 0;
				} else if (progressRemainder > 0) {
					offset += progressStep++;
					--progressRemainder;
				} else {
					offset += clipW % 100;
				}
				g.fillRect(14, barY, offset, itemHeight);
				int dotCount = progress % 3;
				String dots = ".";
				for (int i = 0; i < dotCount; ++i) {
					dots = new StringBuffer().append(dots).append(".").toString();
				}
				font.drawString(g, new StringBuffer().append(loadingLabel).append(dots).toString(),
						Sprite.k_halfWidth - (font.stringWidth(loadingLabel) >> 1), barY - 10 - itemHeight,
						Graphics.TOP | Graphics.LEFT);
				needsRedraw = true;
				return;
			case 4:
				g.setColor(16777215);
				g.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
				source.draw(g, drawX, drawY);
				if (Sprite.k_introFrame == 2) {
					Sprite.k_titleCharacter.draw(g, drawX + SpriteTable.spriteCoords[1][Sprite.k_localeSlot << 1],
							drawY + SpriteTable.spriteCoords[1][(Sprite.k_localeSlot << 1) + 1]);
				}
				break;
			case 20: {
				int panelW = Sprite.k_screenWidth - 2 - 2;
				int panelY = Sprite.k_screenHeight - 25 - 56;
				g.setColor(3998208);
				g.fillRect(2, panelY, panelW, 56);
				g.setColor(14474971);
				panelW -= 4;
				g.fillRect(4, panelY + 2, panelW, 52);
				g.setColor(0);
				panelW -= 2;
				g.fillRect(5, panelY + 3, panelW, 50);
				g.setColor(8079678);
				panelW -= 2;
				g.fillRect(6, panelY + 4, panelW, 48);
				if (Level.hudLabels[focusIndex] != null && focusIndex != 9) {
					font.drawString(g, new StringBuffer().append(Level.hudLabels[focusIndex]).append(
							Sprite.k_localeNames[Sprite.k_localeIndex].equals("fr") ? " :" : ":").
							toString(), drawX, drawY - 11, Graphics.TOP | Graphics.LEFT);
				} else {
					drawY -= 8;
				}
				g.setClip(drawX, drawY, clipW, clipH);
				drawItems(g, drawX, drawY, clipW, clipH);
				break;
			}
			case 21: {
				g.setColor(243);
				int labelHeight = 0;
				if (focusIndex != -1 && Level.hudLabels[focusIndex] != null) {
					font.drawString(g, new StringBuffer().append(Level.hudLabels[focusIndex]).append(
							Sprite.k_localeNames[Sprite.k_localeIndex].equals("fr") ? " :" : ":").
							toString(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
					labelHeight = font.lineHeight() + 10;
				}
				g.setClip(drawX, drawY + labelHeight, clipW, clipH);
				drawItems(g, drawX, drawY + labelHeight, clipW, clipH);
				break;
			}
			case 22:
				if (Level.exitIcon != null) {
					Level.exitIcon.render(g, Sprite.k_screenWidth, Sprite.k_halfHeight);
				}
		}
	}

	private static void drawTitles(Graphics g, int x, int y, int width) {
		if (titleText == null && subtitleText == null) {
			return;
		}
		int lineH = font.lineHeight();
		int centerX = x + (width >> 1);
		if (subtitleText != null) {
			y -= lineH;
			font.drawChars(g, subtitleText, centerX, y, Graphics.TOP | Graphics.HCENTER);
		}
		if (titleText != null) {
			if (alignMode == 0) {
				font.drawChars(g, titleText, x, y - lineH, Graphics.TOP | Graphics.LEFT);
			} else {
				font.drawChars(g, titleText, centerX, y - lineH, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private static void drawItems(Graphics g, int clipX, int startY, int clipW, int clipH) {
		if (layoutData == null) {
			return;
		}
		int lineH = font.lineHeight();
		if (boxed) {
			lineH = itemHeight + 2;
			startY = topPadding + (itemHeight - lineH >> 1);
		}
		int yPos = startY - scrollOffset % lineH;
		int rowStart;
		int rowEnd;
		int endRow = (rowEnd = (rowStart = scrollOffset / lineH) + visibleLines) > lineCount ? lineCount : rowEnd;
		for (int row = rowStart; row < endRow; ++row) {
			int drawFlag = 1;
			int anchor = Graphics.TOP | Graphics.LEFT;
			int charOffset = 0;
			int lineX = clipX;
			currentLine = row;
			char[] text = layoutData[0];
			char[] starts = layoutData[1];
			char[] lengths = layoutData[2];
			boolean stop;
			// leading control characters: \u000b centers, \f right-aligns, \u0003 blinks the line
			while (true) {
				stop = false;
				switch (text[starts[row] + charOffset]) {
					case '\u000b':
						anchor = Graphics.TOP | Graphics.HCENTER;
						lineX = clipX + (clipW >> 1) - (clipW % 2 << 1);
						break;
					case '\f':
						anchor = Graphics.TOP | Graphics.RIGHT;
						lineX += width;
						break;
					case '\u0003':
						drawFlag = blinkTimer % 500 < 250 ? 1 : 0;
						break;
					default:
						stop = true;
				}
				if (stop) {
					break;
				}
				++charOffset;
			}

			if (drawFlag != 0) {
				if (boxed) {
					font.drawLine(g, text, starts[row] + charOffset, lengths[row] - charOffset,
							lineX, yPos, selectionX, startY,
							Sprite.k_screenWidth - selectionX - selectionX - 2, clipH, anchor);
				} else {
					font.drawLine(g, text, starts[row] + charOffset, lengths[row] - charOffset, lineX, yPos,
							clipX, startY, clipW, clipH, anchor);
				}
			}
			yPos += lineH;
		}
		if (canScroll && !boxed) {
			if (scrollOffset > 0) {
				drawScrollArrow(g, Sprite.k_halfWidth - 5 - 8, Sprite.k_screenHeight - 20, true, 16777215);
			}
			if (scrollOffset < contentSize - height) {
				drawScrollArrow(g, Sprite.k_halfWidth + 5, Sprite.k_screenHeight - 20, false, 16777215);
			}
		}
	}

	public static void setBounds(int offsetX, int offsetY, int newWidth, int newHeight, int flag) {
		ready = false;
		originX = offsetX;
		originY = offsetY;
		width = newWidth;
		height = newHeight;
		flags = flag;
		computeAligned(originX, width, Sprite.k_screenWidth, (flags & 16) != 0, (flags & 2) != 0,
				(flags & 256) != 0, (flags & 64) != 0);
		originX = layoutResult[0];
		width = layoutResult[1];
		computeAligned(originY, height, Sprite.k_screenHeight, (flags & 32) != 0, (flags & 8) != 0,
				(flags & 512) != 0, (flags & 128) != 0);
		originY = layoutResult[0];
		height = layoutResult[1];
		firstPaint = false;
	}

	private static void layoutBounds(int contentWidth, int contentHeight) {
		computeSimple(originX, width, contentWidth, (flags & 16) != 0, (flags & 2) != 0, (flags & 64) != 0);
		originX = layoutResult[0];
		width = layoutResult[1];
		computeSimple(originY, height, contentHeight, (flags & 32) != 0, (flags & 8) != 0, (flags & 128) != 0);
		originY = layoutResult[0];
		height = layoutResult[1];
		flags = 0;
	}

	private static void computeAligned(int origin, int size, int total, boolean center, boolean end,
			boolean fill, boolean fitSize) {
		if (fill || fitSize) {
			if (center) {
				size = total;
			} else if (end) {
				size = origin;
			} else {
				size = total - origin;
			}
		}
		if (center) {
			origin -= size >> 1;
		} else if (end) {
			origin -= size;
		}
		layoutResult[0] = origin;
		layoutResult[1] = size;
	}

	private static void computeSimple(int origin, int size, int total, boolean center, boolean end,
			boolean fill) {
		if (fill) {
			if (center) {
				origin += size - total >> 1;
			} else if (end) {
				origin = size - total;
			}
			size = total;
		}
		layoutResult[0] = origin;
		layoutResult[1] = size;
	}

	public static void resetAlignment() {
		alignMode = 1;
	}

	public static final void setLayoutFlags(boolean wide, boolean boxed, boolean hasHeader, boolean fullScreen) {
		ListPanel.wide = wide;
		ListPanel.boxed = boxed;
		ListPanel.hasHeader = hasHeader;
		ListPanel.fullScreen = fullScreen;
		backgroundEnabled = true;
	}

	private static void drawBackground(Graphics g) {
		g.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
		for (int row = 0; row < visibleLines; ++row) {
			int margin = leftPadding;
			int drawY = topPadding + row * (itemHeight + 2);
			int boxX = margin;
			if (backgroundEnabled) {
				g.setColor(0);
				g.fillRect(boxX - 2, drawY - 2, Sprite.k_screenWidth - boxX - boxX + 2 + 2, itemHeight + 2 + 2);
			}
			g.setColor(5898247);
			g.fillRect(boxX, drawY, Sprite.k_screenWidth - boxX - boxX, itemHeight);
		}
		if (visibleLines < lineCount) {
			drawScrollArrow(g, Sprite.k_halfWidth - 5 - 8, Sprite.k_screenHeight - 20, true, 16777215);
			drawScrollArrow(g, Sprite.k_halfWidth + 5, Sprite.k_screenHeight - 20, false, 16777215);
		}
	}

	private static void drawScrollArrow(Graphics g, int centerX, int baseY, boolean up, int color) {
		g.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
		g.setColor(color);
		if (up) {
			for (int i = 0; i < 4; ++i) {
				g.drawRect(centerX + 4 - i, baseY + i, i << 1, 1);
			}
		} else {
			for (int i = 0; i < 4; ++i) {
				g.drawRect(centerX + 4 - i, baseY + 4 - i - 1, i << 1, 1);
			}
		}
	}

}
