/*
 * Shows one player either as a touchable name panel (mode 1) or as a stats board with the panel
 * shrunk into its corner (mode 2). setDisplayMode first tears down the current mode, then builds
 * the new one from the stored anchor, scale, layer and parents. build sets the layers, and
 * setPosition and setScale are read only when mode 1 is entered. setInfoBox adds an optional label
 * that showMessage, showChipChange and hideMessage drive.
 */
package app.game;

import app.core.AppBase;
import app.core.ResourceValue;
import app.core.StateMachine;
import player.stats.Player;
import player.stats.PlayerStats;
import s1mOn.graphics.Group;
import s1mOn.ui.style.StyleFactory;
import s1mOn.widget.InfoBox;
import s1mOn.widget.Sprite;
import s1mOn.widget.SpriteBoxWidget;
import s1mOn.widget.TextList;

/**
 * Owns a sprite framed by a SpriteBoxWidget (panel) and a score board (board). Mode 1 shows the
 * panel under panelParent, and mode 2 embeds it in the board under boardParent.
 */
public final class GameSession {
    private int layer;
    /**
     * 0 until the first setDisplayMode; 1 is the panel alone, 2 the panel inside the board.
     */
    protected int mode = 0;

    protected Player player;
    protected Sprite sprite;
    protected SpriteBoxWidget panel;
    protected InfoBox label;
    protected TextList board;

    /**
     * Set by showMessage and showChipChange, cleared by hideMessage, and read when mode 1 is
     * entered.
     */
    protected boolean labelShown = false;

    protected Group boardParent = null;
    protected Group panelParent = null;

    /**
     * Read only by fitScale when mode 1 is entered; setScale keeps it within 0.5 to 3.
     */
    protected float scale = 1.0f;
    /**
     * Mode 1 panel position, stored so it is reapplied each time mode 1 is entered.
     */
    private float anchorX;
    private float anchorY;

    private GameSession() {
    }

    public GameSession(AppBase appBase, Player player, ResourceValue spriteImage, ResourceValue panelImage,
            int cellWidth, int cellHeight, StyleFactory styleFactory, int panelWidth, int panelHeight, int boardWidth,
            int boardHeight) {
        this.player = player;

        // The panel frames this sprite, and in both modes the sprite is layered one above the
        // panel.
        this.sprite = new Sprite(1);
        this.sprite.setImage(spriteImage);
        this.sprite.setCellSize(cellWidth, cellHeight);

        this.panel = new SpriteBoxWidget(this.sprite);
        this.panel.setBackgroundFrom(panelImage);
        this.panel.setTextWithFont(player.getName(), styleFactory.getCaptionTexture());
        this.panel.setColorAndSize(styleFactory.getColor(4), panelWidth, panelHeight);

        // For example, panelWidth 90 gives padding 4, which sets paddings of 8, 8, 4 and 2.
        int padding = panelWidth / 30 + 1;
        this.panel.setPadding(padding * 2, padding * 2, padding, padding >> 1);

        // The board is built and laid out now but is only attached when mode 2 is entered.
        this.board = PlayPoker.createPlayerLabel(appBase, styleFactory, boardWidth, boardHeight, player);
        this.board.layout();
    }

    /**
     * Later calls that touch panel or board, such as setDisplayMode, setPosition and build, need a
     * new session.
     */
    public final void dispose() {
        if (this.label != null) {
            this.label.detach();
            this.label = null;
        }

        if (this.panel != null) {
            // Deactivating and removing the touch target before dropping the reference matches the
            // mode 1 teardown.
            this.panel.setActive(false);
            this.panel.detach();
            AppBase.getInstance().removeTouch(this.panel);
            this.panel = null;
        }

        if (this.board != null) {
            this.board.release();
            this.board = null;
        }
    }

    public final void setScale(float newScale) {
        // Clamps the scale to between 0.5 and 3.
        float clamped = newScale > 3.0F ? 3.0F : newScale;
        this.scale = clamped < 0.5F ? 0.5F : clamped;
    }

    public final void setPosition(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;
        this.panel.setPosition(this.anchorX, this.anchorY);
    }

    public final void setDisplayMode(int newMode) {
        // From mode 1 the panel is deactivated and loses its touch; from mode 2 the board is
        // released and the panel pulled out; from mode 0 nothing is torn down. Passing the current
        // mode rebuilds it, and any other value only tears down but is still stored.
        if (this.mode == 1) {
            this.panel.setActive(false);
            this.panel.detach();
            AppBase.getInstance().removeTouch(this.panel);
        } else if (this.mode == 2) {
            this.board.release();
            this.panel.detach();
        }

        if (newMode == 1) {
            // attach must have supplied panelParent before mode 1 is entered, and
            // boardParent before mode 2.
            this.panelParent.addChild(this.panel);
            AppBase.getInstance().addTouch(this.panel);
            this.panel.setActive(true);
            this.panel.setPosition(this.anchorX, this.anchorY);
            this.panel.setLayer(this.layer);
            this.sprite.setLayer(this.layer + 1);
            this.panel.setZoom(1.0f);
            // Integer division: a panel 90 wide gets margin 2.
            this.panel.setMargin(this.panel.getWidth() / 50 + 1);
            this.panel.setText(this.player.getName());
            this.panel.fitScale(this.scale);

            if (this.label != null && this.labelShown) {
                // Only a label that was showing before comes back, and the panel then uses insets
                // to make room for it.
                this.label.setVisible(true);
                this.panel.setUseInsets(true);
            }
        } else if (newMode == 2) {
            // The rating is refreshed before fillStatsList reads the stats.
            PlayerStats stats = this.player.getStrategy();
            stats.updateRating(stats.getScore(), 0.8f, this.player.isSittingOut());
            PlayPoker.fillStatsList(this.board, stats, this.player.getBuyIn(), this.player.getGain(),
                    this.player.getChips());
            this.board.attach(this.boardParent);
            this.board.setShown(true);
            this.board.addChild(this.panel);
            this.panel.setActive(true);
            this.panel.setLayer(this.board.getLayer() + 1);
            this.sprite.setLayer(this.board.getLayer() + 2);
            this.board.layout();

            // Fits the panel into 85% of the board's top and left margins, taking the smaller
            // ratio to keep the aspect. A top margin of 100 and a panel height of 170 give 0.5.
            float topRoom = (this.board.getY() + this.board.getContentTop()) * 0.85F;
            float leftRoom = (this.board.getX() + this.board.getContentLeft()) * 0.85F;
            float heightScale = topRoom / this.panel.getHeight();
            float widthScale = leftRoom / this.panel.getWidth();
            float appliedScale = widthScale < heightScale ? widthScale : heightScale;
            this.panel.setZoom(appliedScale);

            // The panel is the board's child, so these offsets put its scaled right and bottom
            // edges 2 pixels short of the content area. contentLeft 60 and scaled width 50 give x
            // 8.
            float horizontalOffset = this.board.getContentLeft() - 2 - this.panel.getScaledWidth();
            float verticalOffset = this.board.getContentTop() - 2 - this.panel.getScaledHeight();
            this.panel.setPosition(horizontalOffset, verticalOffset);
            // Text is cleared for the small corner panel; mode 1 sets the name back.
            this.panel.setText(null);
            // A panel height of 170 gives margin 10.
            this.panel.setMargin((int) (0.06F * this.panel.getHeight()));
            this.panel.setUseInsets(false);

            if (this.label != null) {
                this.label.setVisible(false);
            }

            System.gc();
        }

        // Stored last, so the next call tears down what was actually built.
        this.mode = newMode;
    }

    public final void setPanelPosition(int offsetX, int offsetY) {
        // Positions the board in boardParent; in mode 2 the panel moves with it as a child.
        this.board.setPosition(offsetX, offsetY);
    }

    public final void showMessage(String message) {
        if (this.label != null) {
            this.label.setText(message);
            this.labelShown = true;
            this.label.setVisible(true);
            this.panel.setUseInsets(true);
        }
    }

    public final void attach(Group boardParent, Group panelParent) {
        this.boardParent = boardParent;
        this.panelParent = panelParent;
    }

    public final void setStateMachine(StateMachine stateMachine) {
        this.board.setStateOwner(stateMachine);
        this.board.setPendingState(31);
    }

    public final void setInfoBox(InfoBox infoBox) {
        this.label = infoBox;
        // The label becomes the panel's child, so dispose detaches it before the panel.
        this.panel.addChild(this.label);
        // Puts the label at the panel's bottom edge, using 90% of the horizontal slack. The
        // content height works out to label height + 1.
        float leftInset = (this.panel.getWidth() - this.label.getWidth()) * 0.9F;
        float topInset = this.panel.getHeight() - this.label.getHeight();
        this.label.setPosition(leftInset, topInset);
        this.label.setLayer(this.panel.getLayer() + 1);
        int baseline = (int) (this.panel.getHeight() - topInset + 1.0F);
        this.panel.setBottomInset(baseline);
    }

    public final void build() {
        // Layers are panel 8, sprite 9 and board 15. setDisplayMode 1 reuses layer for the panel
        // and sprite.
        this.layer = 8;
        this.panel.setLayer(this.layer);
        this.sprite.setLayer(this.layer + 1);
        this.board.setLayer(15);
    }

    public final void showChipChange(int score) {
        if (this.label != null) {
            // For example, 250 shows as "$ 250".
            this.label.setText("$ " + score);
            this.labelShown = true;
            this.label.setVisible(true);
            this.panel.setUseInsets(true);
        }
    }

    public final int getTouchId() {
        return this.panel.getPressValue();
    }

    public final void hideMessage() {
        if (this.label != null) {
            // Clearing labelShown stops the next switch to mode 1 from showing the label again.
            this.labelShown = false;
            this.label.setVisible(false);
            this.panel.setUseInsets(false);
        }
    }

}
