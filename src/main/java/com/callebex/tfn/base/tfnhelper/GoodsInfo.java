/*
 * Holds a goods item's base unit id, its comma-separated auxiliary category names and its
 * lot-managed flag, all as strings with no setters.
 */
package com.callebex.tfn.base.tfnhelper;

/**
 * 货品信息：基本单位、辅助属性大类名称(逗号分隔)、是否批号管理
 */
public class GoodsInfo {
    /**
     * The no-argument constructor leaves all three fields as empty strings rather than null.
     */
    private String unitid = "";
    private String goodsauxname = "";
    private String islot = "";

    public GoodsInfo() {
    }

    public GoodsInfo(String unitid, String goodsauxname, String islot) {
        this.unitid = unitid;
        this.goodsauxname = goodsauxname;
        this.islot = islot;
    }

    public String getUnitid() {
        return unitid;
    }

    public String getGoodsauxname() {
        return goodsauxname;
    }

    public String getIslot() {
        return islot;
    }
}
