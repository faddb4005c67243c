/**
 * Shows game text either as a small box over a map object, when show gets an anchor, or as the
 * dialog panel with header, speaker marker and footer sprites, when it gets null. In both modes
 * the text is revealed a few characters at a time. Callers run show once, then update and draw
 * each frame, and reset clears initialized so both do nothing until the next show. Entries run
 * from startIndex to lastIndex. In dialog mode GameScreen.mainBubble passes flagged entries to a
 * child bubble it creates when needed, and takes them back later.
 */
final class TextBubble 
{
   private MapState anchor = null;
   private FontRenderer textLayout = null;
	private TextBubble child = null;
	/**
	 * Frames between reveal steps. In dialog mode zero means each step waits for a key press
	 * instead, while an anchored bubble is given 15 when zero is passed.
	 */
	private int pauseFrames = 0;
	private int frameCounter = 0;
	private int charIndex = 0;
	private boolean active = false;
	/**
	 * In anchored mode this is a gate: show sets 0 and draw sets 160, so update does nothing until
	 * the box has been drawn once. In dialog mode it is the panel's vertical offset.
	 */
	private int slotY = 0;
	private int lastIndex;
	/**
	 * Furthest entry reached in dialog mode, which can run ahead of startIndex while the main
	 * bubble and its child trade entries.
	 */
	private int currentIndex;
	private int startIndex;
	private boolean literalText = false;
    private short[] lineWidths = null;
	private boolean initialized = false;
	/**
	 * Cleared while the other bubble of the main/child pair is speaking; a hidden bubble that is
	 * still active skips update.
	 */
	private boolean visible = true;
	public boolean dirty = true;
	/**
	 * Set by queueJump, so that the next dialog-mode update restarts this bubble at jumpTarget
	 * instead of closing it.
	 */
	private boolean pendingJump = false;
	private int jumpTarget;
	private static Sprite headerSprite = null;
	private static Sprite footerSprite = null;
	private static Sprite markerSprite = null;
	/**
	 * Shared by all bubbles; each anchored show recomputes it, and draw uses it to clamp the box
	 * to the 240-pixel screen.
	 */
	private static int boxWidth = 160;
	private static int scrollOffset = 0;
   
   
   TextBubble()
   {}   
    
   final void show(MapState anchor, FontRenderer textLayout, boolean literalText, int startIndex, int lastIndex, int pauseFrames)
   {
      this.reset();
      this.child = null;
      this.anchor = anchor;
   
      this.textLayout = textLayout;
      this.literalText = literalText;
      this.startIndex = this.currentIndex = startIndex;
      this.lastIndex = lastIndex;
      // Negative pauses become 0, which in dialog mode selects advancing by key press.
      if(pauseFrames <= 0)
      {
         this.pauseFrames = 0;
      }
      else
      {
         this.pauseFrames = pauseFrames;
      }
   
      this.frameCounter = 0;
      this.charIndex = 0;
      this.active = true;
      this.slotY = -77;
      this.visible = true;
      this.dirty = true;
   
      if(this.anchor != null)
      {

         String text = currentText();
         this.textLayout.prepare(text);
         
         // The box is the prepared text width plus 12, capped at 160. For example, width 100 gives
         // 112 and a wrap width of 100, and width 200 gives 160 and a wrap width of 148.
         if((boxWidth = FontRenderer.getTextWidth() + 12) > 160)
         {
            boxWidth = 160;
         }
         this.lineWidths = this.textLayout.wrapText(text, boxWidth - 6 - 6, 0);
         
         if(this.pauseFrames == 0)
         {
            this.pauseFrames = 15;
         }
         this.slotY = 0;
      }
      else
      {
         this.pendingJump = false;
         // These sprites are static, so each dialog-mode show rebuilds the ones shared by the main
         // bubble and its child.
         headerSprite = new Sprite(GameScreen.spriteData[8],0,0);
         headerSprite.setAnimation(7, -1);
         
         footerSprite = new Sprite(GameScreen.spriteData[6],0,0);
         footerSprite.setAnimation(4, -1);
         
         markerSprite = new Sprite(GameScreen.spriteData[6],0,0);
         markerSprite.setAnimation(0, -1);
         
         this.lineWidths = this.textLayout.wrapText(currentText(), 168, 0);
         this.visible = true;
         // Only key-driven dialogs notify the handler, which matches the onDialogClose call in
         // update.
         if(this.pauseFrames == 0 && GameScreen.dialogHandler != null)
         {
            GameScreen.dialogHandler.onDialogOpen();
         }
         

         GameScreen.playSound(33);
      }
   
      this.initialized = true;
   }

    final void reset()
   {
      this.anchor = null;
    this.textLayout = null;
    this.lineWidths = null;
    this.initialized = false;
   }

    static void clearSprites()
   {
      headerSprite = null;
      footerSprite = null;
      markerSprite = null;
   }

    // Entries starting with '#' carry a speaker digit at index 2 that selects the marker animation
    private String currentText()
   {
      if(this.literalText)
      {
         // Literal mode reads through GameScreen.getText and skips the '#' prefix handling.
         return GameScreen.getText(this.startIndex);
      }
      String text;
    if((text = GameScreen.texts[this.startIndex]).startsWith("#"))
      {
         if(markerSprite != null)
         {
            switch(GameScreen.texts[this.startIndex].charAt(2))
            {
            case '0':
               markerSprite.setAnimation(0, -1);
               
               break;
            case '1':
               markerSprite.setAnimation(1, -1);
            
               break;
            case '2':
               markerSprite.setAnimation(2, -1);
               
               break;
            case '3':
               markerSprite.setAnimation(3, -1);
            
               break;
            default: 
               markerSprite.setAnimation(1, -1);
            
               break;
            }
         }
         // Strips the three-character prefix; for example "#12Hi" yields "Hi" and selects marker
         // animation 2.
         text = GameScreen.texts[this.startIndex].substring(3);
      }
      else
      {
         text = GameScreen.texts[this.startIndex];
      }
      return text;
   }

    final boolean isReady()
   {
      return this.initialized;
   }

    final boolean isFinished()
   {
      // After show this holds only for dialog bubbles with no pause, since anchored bubbles always
      // get at least 15 frames.
      if(this.pauseFrames <= 0)
      {
         return true;
      }
      return false;
   }

    private boolean isTopEntry()
   {
      // True for the child of GameScreen.mainBubble, which hands entries back to the main bubble
      // instead of closing the dialog itself.
      if(this == GameScreen.mainBubble.child)
      {
         return true;
      }
      return false;
   }
   
    private void queueJump(int startIndex)
   {
      // Deactivates the bubble now; the next dialog-mode update sees pendingJump and restarts at
      // the target with nothing revealed yet.
      this.active = false;
      this.pendingJump = true;
      this.jumpTarget = startIndex;
   }
   
    private void cancelJump()
   {
      // With both flags false, the next update closes the bubble unless it is the main bubble's
      // child.
      this.active = false;
      this.pendingJump = false;
   }
    final void draw()
   {
      if(!this.initialized)
      {
         return;
      }
   
      // The child is drawn first, so this bubble is painted after it.
      if(this.child != null)
      {
         this.child.draw();
      }
   
      if(this.anchor != null)
      {
         int boxX;
         // Centres the box on the anchor and clamps it to the 240-pixel width. For example,
         // boxWidth 112 at screenX 20 gives -36, clamped to 0; at screenX 220 it gives 164, moved
         // to 128.
         if((boxX = this.anchor.screenX - boxWidth / 2) < 0)
         {
            boxX = 0;
         }
         else if(boxX + boxWidth > 240)
         {
            boxX = 240 - boxWidth;
         }
      
         // The second argument uses the difference of two anchor bounds shifted right by 8, that
         // is, divided by 256 and rounded down.
         int boxY = GameScreen.computeBubbleY(this.anchor.screenY -80 -26 , (this.anchor.bounds[1] - this.anchor.bounds[3] >> 8) + this.anchor.screenY - 36);
         boxY += 42;
      
         // Opens the gate that update checks before it starts revealing text.
         this.slotY = 160;
      
         // Once update has cleared active, the next draw resets the bubble instead of painting it.
         if(!this.active)
         {
            this.reset();
            return;
         }
         GameScreen.setDrawMode(-1);
         GameScreen.fillBox(boxX, boxY, boxWidth, 36, 20, 15);
         GameScreen.setDrawMode(0);
         GameScreen.drawBoxBorder(boxX, boxY, boxWidth, 36, 20, 15);
      
         // Rewraps each frame with the same prefix that drawWrappedText receives, so the widths
         // match the drawn string.
         this.lineWidths = this.textLayout.wrapText("\\1" + currentText(), boxWidth - 6 - 6, 0);
         
         this.textLayout.setPalette(0);
         this.textLayout.drawWrappedText(GameScreen.graphics, "\\1" + this.currentText(), this.lineWidths, boxX + boxWidth / 2, boxY + 18, this.charIndex, 2, 3);
         
      }
      else
      {
         this.slotY = 2;
         // The panel offset is 65 in state 38 and 42 otherwise; the cast requires the current
         // state to be a MapState.
         this.slotY = ((MapState)GameScreen.currentState).stateId == 38?65:42;
                  
         this.lineWidths = this.textLayout.wrapText("\\0" + this.currentText(), 168, 0);         
         headerSprite.setPosition(120, this.slotY + 11 + 26);         
         markerSprite.setPosition(5, this.slotY + 6);         
         if(this.visible)
         {
            headerSprite.paint();
         }
         // While hidden, the marker is rewound to its first frame.
         if(!this.visible)
         {
            markerSprite.setFrame(0);
         }
         if(this.visible)
         {
            markerSprite.paint();
         }

         
         
         textLayout.setPalette(0);
         GameScreen.graphics.setColor(0xFFFFFF);
         // The label text is at index 250 plus the raw entry's speaker digit, so digit '2' gives
         // text 252. This means the entry needs at least three characters, even in literal mode.
         String text = GameScreen.getText(250 + (GameScreen.texts[this.startIndex].charAt(2) - '0'));
         textLayout.prepare(text);
         textLayout.setPalette(0);
         
         if(this.visible)
         {
         GameScreen.fillLabelBackground(GameScreen.graphics, 8, this.slotY + 17 - FontRenderer.getLineHeight() - 1 + 6, FontRenderer.getTextWidth() + 4, FontRenderer.getLineHeight() + 1);                           
         textLayout.drawText(GameScreen.graphics, text,  9, this.slotY + 17 + 6 ,36);
         if(this.slotY < 2)
         {      
            return;
         }
         
         textLayout.setPalette(0);
         textLayout.drawWrappedText(GameScreen.graphics, "\\0"+ this.currentText(), this.lineWidths, 62, 53 + this.slotY, this.charIndex, 3, 6);
         }

         // The footer appears only on key-driven dialogs, where pauseFrames is 0.
         if(this.pauseFrames <= 0 && this.visible)
         {
            footerSprite.setPosition(224, 11 + this.slotY);            
            footerSprite.paint();
         }
      }
   }
       
    final void update()
   {
      if(!this.initialized)
      {
         return;
      }
   
      // The child is updated first, so its visible flag is current for the checks below.
      if(this.child != null)
      {
         this.child.update();
      }
   
      // A hidden bubble with no pending jump becomes visible again once its child is hidden.
      // Otherwise, while it is still active, it waits.
      if(!this.visible && !this.pendingJump)
      {
         if(this.child != null && !this.child.visible)
         {
            this.visible = true;
         }
         else if(this.active)
         {
            
            return;
         }
      }
   
      if(this.anchor != null)
      {
         // An active anchored bubble waits until draw has set slotY to 160, which is never below
         // boxWidth. An inactive one waits until draw has reset it.
         if(this.active && this.slotY < boxWidth || !this.active &&  this.slotY > 0)
         {
           
            return;
         }
      
         // frameCounter stops at pauseFrames, so the check below fires exactly when the pause has
         // elapsed.
         if(++this.frameCounter > this.pauseFrames)
         {
            this.frameCounter = this.pauseFrames;
         }
      
         if(this.frameCounter == this.pauseFrames)
         {
            // lineWidths[0] serves as the character count to reveal; the floating bubble shows 2
            // more characters per step until all are shown.
            if(this.charIndex < this.lineWidths[0])
            {
               // A 30-character entry with the default 15-frame pause takes 15 steps, each about
               // 15 updates apart.
               this.charIndex += 2;
               this.frameCounter = 0;
               return;
            }
         
            if(this.startIndex < this.lastIndex)
            {
               ++this.startIndex;
               this.charIndex = 0;
               this.frameCounter = 0;
               this.lineWidths = this.textLayout.wrapText(this.currentText(), boxWidth - 6 - 6, 0);
            
               return;
            }
         
            // With active cleared, the next draw resets the bubble.
            this.active = false;
            
            return;
         }
      }
      else
      {
         footerSprite.update(GameScreen.frameDelta);
      
         if(!this.active)
         {
            // Restarts at jumpTarget with a fresh reveal, so the bubble reloads instead of
            // closing.
            if(this.pendingJump)
            {
               this.slotY = 0;
               this.active = true;
               this.pendingJump = false;
               this.startIndex = this.jumpTarget;
               this.charIndex = 0;
               this.frameCounter = 0;
               this.dirty = true;
               return;
            }
            
            // The main bubble resets itself and its child and ends the dialog. The child only
            // returns here and is cleared when the main bubble resets it.
            if(!this.isTopEntry())
            {
               this.reset();
            
               if(this.child != null)
               {
                  this.child.reset();
               }
            
               this.child = null;
               if(this.pauseFrames == 0 && GameScreen.dialogHandler != null)
               {
                  GameScreen.dialogHandler.onDialogClose();
               }
            }
            return;
         }
         if(++this.frameCounter > this.pauseFrames)
         {
            this.frameCounter = this.pauseFrames;
         }
         // Timed bubbles step each time frameCounter reaches pauseFrames; key-driven ones step
         // only when GameScreen.isKeyPressed(16416) reports a press.
         if(this.pauseFrames > 0 && this.frameCounter == this.pauseFrames || this.pauseFrames <= 0 && GameScreen.isKeyPressed(16416))
         {
             GameScreen.playSound(16);
            this.dirty = true;
            GameScreen.repaintNeeded = true;
            // Dialog text is revealed 3 characters per step; a 10-character entry needs 4 steps
            // before the entry can advance.
            if(this.charIndex < this.lineWidths[0])
            {
               this.charIndex += 3;
               this.frameCounter = 0;
               return;
            }
            // Reaching lastIndex deactivates both bubbles of the pair without a jump, so the next
            // update closes the dialog.
            if(this.startIndex >= this.lastIndex || this.currentIndex >= this.lastIndex)
            {
               if(this.isTopEntry())
               {
                  this.cancelJump();
                  GameScreen.mainBubble.cancelJump();
               }
               else
               {
                  this.cancelJump();
                  if(this.child != null)
                  {
                     this.child.cancelJump();
                  }
               }
               return;
            }
            // Keeps currentIndex from trailing startIndex before it moves to the next entry.
            if(this.currentIndex < this.startIndex)
            {
               this.currentIndex = this.startIndex;
            }
            ++this.currentIndex;
            if(this.isTopEntry())
            {
               // If the next entry is still flagged for the child, the child simply advances to
               // its next entry.
               if(GameScreen.texts[this.currentIndex].startsWith("#") && GameScreen.texts[this.currentIndex].charAt(1) != '0')
               {
                  ++this.startIndex;
                  this.charIndex = 0;
                  this.frameCounter = 0;
                  this.lineWidths = this.textLayout.wrapText(this.currentText(), 168, 0);
                  
                  return;
               }
             
               this.visible = false;
               GameScreen.mainBubble.visible = true;
               // Any other entry goes back to the main bubble; a speaker digit other than the entry
               // before's makes it reload through a queued jump.
               if(GameScreen.texts[this.currentIndex].charAt(2) != GameScreen.texts[this.currentIndex - 1].charAt(2))
               {
                  GameScreen.mainBubble.queueJump(this.currentIndex);
                  return;
               }               
               GameScreen.mainBubble.startIndex = this.currentIndex;

               
             
               return;
            }
            // A '#' entry whose second character is not '0' is shown in the child bubble
            if(GameScreen.texts[this.currentIndex].startsWith("#"))
            {
               if(GameScreen.texts[this.currentIndex].charAt(1) != '0')
               {
                  // The first flagged entry creates the child with the same layout, range and
                  // pause. Passing a null anchor makes the child a dialog-mode bubble.
                  if(this.child == null)
                  {
                     this.child = new TextBubble();
                     this.child.show(null, this.textLayout, this.literalText, this.currentIndex, this.lastIndex, this.pauseFrames);
                  }
                  else
                  {
                     this.child.visible = true;
                     if(GameScreen.texts[this.currentIndex].charAt(2) != GameScreen.texts[this.currentIndex - 1].charAt(2))
                     {
                        this.visible = false;
                        this.child.queueJump(this.currentIndex);
                        return;
                     }
                     this.child.startIndex = this.currentIndex;
                  }
                  this.visible = false;
                  return;
               }
               // An entry flagged '0' returns the dialog to this bubble and hides the child.
               if(this.child != null)
               {                  
                  visible = true;
                  this.child.visible = false;
                 
               }
               if(GameScreen.texts[this.currentIndex].charAt(2) != GameScreen.texts[this.currentIndex - 1].charAt(2))
               {
                  visible = true;
                  queueJump(this.currentIndex);
                  return;
               }
            }
            // Plain entries, and entries flagged '0' by the same speaker, advance this bubble to
            // its next entry.
            ++this.startIndex;
            this.charIndex = 0;
            this.frameCounter = 0;
            this.lineWidths = this.textLayout.wrapText(this.currentText(), 168, 0);
         }
      }
   }

}
