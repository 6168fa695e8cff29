package com.torrato.ddz;

import java.util.List;
import java.util.Random;

/** 斗地主牌局接口。 */
public interface GameApi {

    /**
     * The mode fixes decks, player count, hand size and bottom size.
     */
    DeckMode getMode();

    Phase getPhase();

    List<PlayerState> getPlayers();

    void setPhase(Phase v);

    void setMyHand(List<Card> cards);

    int getHumanIndex();

    int getLandlord();

    List<Card> getBottom();

    void setBottom(List<Card> v);

    boolean getBottomRevealed();

    void setBottomRevealed(boolean v);

    List<String> getLog();

    int getBaseScore();

    void setBaseScore(int v);

    int getBombCount();

    void setBombCount(int v);

    boolean getSettled();

    void setSettled(boolean v);

    boolean getSpring();

    void setSpring(boolean v);

    PlayerState player(int idx);

    List<Card> handOf(int idx);

    List<Card> getLastPlayedCards();

    Pattern getLastPattern();

    void setLastPlayer(int player);

    void setLastPlayedCards(List<Card> cards);

    void setLastPattern(Pattern pattern);

    void setHumanIndex(int v);

    void setLandlord(int v);

    /**
     * Local moves return a MoveResult. The applyRemote methods apply moves received from the
     * network.
     */
    MoveResult bid(int seat, int score);

    MoveResult play(int seat, List<Card> cards);

    void voidRound();

    void setCurrent(int v);

    String playName(int pattern);

    void setMultiplier(int v);

    /** 联机：应用远端叫分。 */
    void applyRemoteBid(int seat, int bid);

    /** 联机：应用远端出牌。 */
    void applyRemotePlay(int seat, List<Card> cards, Pattern pattern);

    /** 联机：应用远端过牌。 */
    void applyRemotePass(int seat);

    /** 联机：应用远端定地主。 */
    void applyRemoteLandlord(int landlord, List<Card> bottom, int effBonus);

    /**
     * Tells whether bidding continues, a landlord is set or cards are redealt.
     */
    BidOutcome afterBid(int seat);

    /** 联机：应用远端结算。 */
    void applyRemoteSettle(int winnerSide, int multiplier, int finalScore, boolean spring, List<Integer> scores);

    /** 联机：应用远端快照。 */
    void applyRemoteSnapshot(
        Phase phase, int current, int landlord, int highestBid, int multiplier,
        List<Integer> counts, List<Integer> bids, int lastPlayer, List<Card> lastCards
    );

    String callName(int seat);

    String describePlay(Pattern pattern);

    int getCurrent();

    int getFinalScore();

    void setFinalScore(int v);

    int getHighestBid();

    int getLastPlayer();

    int getMultiplier();

    Random getRnd();

    int getWinnerSide();

    void setWinnerSide(int v);

    PlayerState human();

    void newGame();

    MoveResult pass(int seat);

    void setHand(int seat, List<Card> cards);

    /**
     * Per-seat counts, in the same form as those passed to applyRemoteSnapshot.
     */
    void syncRemoteCounts(List<Integer> counts);
}
