package app.game;

import app.core.AppBase;
import app.core.ResourceValue;
import app.core.StateMachine;
import player.stats.Player;
import player.stats.PlayerStats;
import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.ui.style.StyleFactory;
import s1mOn.widget.InfoBox;
import s1mOn.widget.Sprite;
import s1mOn.widget.SpriteBoxWidget;
import s1mOn.widget.TextList;

/**
 * Owns a sprite framed by a SpriteBoxWidget (chain) and a score board (board). Mode 1 shows the
 * chain under nextEntity, and mode 2 embeds it in the board under previousEntity.
 */
public final class GameSession {
    private int index;
    protected int mode = 0;

    protected Player input;
    protected Sprite sprite;
    protected SpriteBoxWidget chain;
    protected InfoBox view;
    protected TextList board;

    protected boolean pending = false;

    protected Group previousEntity = null;
    protected Group nextEntity = null;

    protected float scale = 1.0f;
    private float anchorX;
    private float anchorY;

    private GameSession() {
    }

    public GameSession(AppBase appBase, Player player, ResourceValue spriteImage, ResourceValue chainImage,
            int cellWidth, int cellHeight, StyleFactory styleFactory, int chainWidth, int chainHeight, int boardWidth,
            int boardHeight) {
        this.input = player;

        this.sprite = new Sprite(1);
        this.sprite.setImage(spriteImage);
        this.sprite.setGrid(cellWidth, cellHeight);

        this.chain = new SpriteBoxWidget(this.sprite);
        this.chain.setBackgroundFrom(chainImage);
        this.chain.setTextWithFont(player.getName(), styleFactory.getCaptionTexture());
        this.chain.setColorAndSize(styleFactory.getDimension(4), chainWidth, chainHeight);

        // For example, chainWidth 90 gives padding 4, which sets paddings of 8, 8, 4 and 2.
        int padding = chainWidth / 30 + 1;
        this.chain.setPadding(padding * 2, padding * 2, padding, padding >> 1);

        this.board = PlayPoker.createPlayerLabel(appBase, styleFactory, boardWidth, boardHeight, player);
        this.board.layout();
    }

    /**
     * Later calls that touch chain or board, such as setDisplayMode, setPosition and build, need a
     * new session.
     */
    public final void dispose() {
        if (this.view != null) {
            this.view.detach();
            this.view = null;
        }

        if (this.chain != null) {
            this.chain.setActive(false);
            this.chain.detach();
            AppBase.getInstance().removeTouch(this.chain);
            this.chain = null;
        }

        if (this.board != null) {
            this.board.release();
            this.board = null;
        }
    }

    public final void setScale(float newScale) {
        // Clamps the speed to between 0.5 and 3.
        float clamped = newScale > 3.0F ? 3.0F : newScale;
        this.scale = clamped < 0.5F ? 0.5F : clamped;
    }

    public final void setPosition(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;
        this.chain.setPosition(this.anchorX, this.anchorY);
    }

    public final void setDisplayMode(int newMode) {
        // Tears down the current mode before building the new one. Setting the same mode again
        // therefore detaches and reattaches, and any other value just leaves things torn down.
        if (this.mode == 1) {
            this.chain.setActive(false);
            this.chain.detach();
            AppBase.getInstance().removeTouch(this.chain);
        } else if (this.mode == 2) {
            this.board.release();
            this.chain.detach();
        }

        if (newMode == 1) {
            // attach must have supplied nextEntity before mode 1 is entered, and
            // previousEntity before mode 2.
            this.nextEntity.addChild(this.chain);
            AppBase.getInstance().addTouch(this.chain);
            this.chain.setActive(true);
            this.chain.setPosition(this.anchorX, this.anchorY);
            this.chain.setLayer(this.index);
            this.sprite.setLayer(this.index + 1);
            this.chain.setZoom(1.0f);
            this.chain.setMargin(this.chain.getWidth() / 50 + 1);
            this.chain.setText(this.input.getName());
            this.chain.fitScale(this.scale);

            // The label reappears only if a message was shown and not hidden since.
            if (this.view != null && this.pending) {
                this.view.setVisible(true);
                this.chain.setUseInsets(true);
            }
        } else if (newMode == 2) {
            PlayerStats stats = this.input.getStrategy();
            // Stats are blended before fillBoard, so the board shows the blended values.
            stats.updateRating(stats.getScore(), 0.8f, this.input.isSittingOut());
            PlayPoker.fillStatsList(this.board, stats, this.input.getRoundCount(), this.input.getRaiseAmount(),
                    this.input.getCurrentBet());
            this.board.attach(this.previousEntity);
            this.board.setShown(true);
            this.board.addChild((Node) this.chain);
            this.chain.setActive(true);
            this.chain.setLayer(this.board.getLayer() + 1);
            this.sprite.setLayer(this.board.getLayer() + 2);
            this.board.layout();

            // Fits the chain into 85% of the board's top and left margins, taking the smaller
            // ratio to keep the aspect. A top margin of 100 and a chain height of 170 give 0.5.
            float padding = (float) (this.board.getY() + this.board.getContentTop()) * 0.85F;
            float outerPadding = (float) (this.board.getX() + this.board.getContentLeft()) * 0.85F;
            float resolvedScale = padding / this.chain.getHeight();
            float fallbackScale = outerPadding / this.chain.getWidth();
            float appliedScale = fallbackScale < resolvedScale ? fallbackScale : resolvedScale;
            this.chain.setZoom(appliedScale);

            float horizontalOffset = (float) (this.board.getContentLeft() - 2 - this.chain.topScale());
            float verticalOffset = (float) (this.board.getContentTop() - 2 - this.chain.leftScale());
            this.chain.setPosition(horizontalOffset, verticalOffset);
            this.chain.setText((String) null);
            this.chain.setMargin((int) (0.06F * (float) this.chain.getHeight()));
            this.chain.setUseInsets(false);

            if (this.view != null) {
                this.view.setVisible(false);
            }

            System.gc();
        }

        this.mode = newMode;
    }

    public final void setPanelPosition(int offsetX, int offsetY) {
        this.board.setPosition(offsetX, offsetY);
    }

    public final void showMessage(String message) {
        if (this.view != null) {
            this.view.setText(message);
            this.pending = true;
            this.view.setVisible(true);
            this.chain.setUseInsets(true);
        }
    }

    public final void attach(Group group, Group group2) {
        this.previousEntity = group;
        this.nextEntity = group2;
    }

    public final void setStateMachine(StateMachine stateMachine) {
        this.board.setStateOwner(stateMachine);
        this.board.setPendingState(31);
    }

    public final void setInfoBox(InfoBox infoBox) {
        this.view = infoBox;
        this.chain.addChild(this.view);
        // Puts the label at the chain's bottom edge, using 90% of the horizontal slack. The
        // content height works out to label height + 1.
        float leftInset = (this.chain.getWidth() - this.view.getWidth()) * 0.9F;
        float topInset = this.chain.getHeight() - this.view.getHeight();
        this.view.setPosition(leftInset, topInset);
        this.view.setLayer(this.chain.getLayer() + 1);
        int baseline = (int) ((float) this.chain.getHeight() - topInset + 1.0F);
        this.chain.setBottomInset(baseline);
    }

    public final void build() {
        // Layers are chain 8, sprite 9 and board 15. setDisplayMode 1 reuses index for the chain
        // and sprite.
        this.index = 8;
        this.chain.setLayer(this.index);
        this.sprite.setLayer(this.index + 1);
        this.board.setLayer(15);
    }

    public final void showChipChange(int score) {
        if (this.view != null) {
            // Shows the score as "$ 250" for 250.
            String title = "$ " + score;
            this.view.setText(title);
            this.pending = true;
            this.view.setVisible(true);
            this.chain.setUseInsets(true);
        }
    }

    public final int getTouchId() {
        return this.chain.getPressValue();
    }

    public final void hideMessage() {
        if (this.view != null) {
            // Clearing pending stops the next switch to mode 1 from showing the label again.
            this.pending = false;
            this.view.setVisible(false);
            this.chain.setUseInsets(false);
        }
    }

}
