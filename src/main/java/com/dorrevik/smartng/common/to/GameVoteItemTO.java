/*
 * Carries one rating bucket: a star level and how many users gave that rating.
 */
package com.dorrevik.smartng.common.to;

/**
 * 游戏评分项
 */
public class GameVoteItemTO {

    private Integer star;// 星级
    private Integer userCNT;// 打分人数

    /**
     * Fields start null until the setters run.
     */
    public GameVoteItemTO() {
    }

    public Integer getStar() {
        return star;
    }

    public void setStar(Integer star) {
        this.star = star;
    }

    public Integer getUserCNT() {
        return userCNT;
    }

    public void setUserCNT(Integer userCNT) {
        this.userCNT = userCNT;
    }

}
