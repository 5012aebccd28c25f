package com.portal.loadpricelist;

/**
 * Enumeration of the price list object types read from the source DB. Each
 * object is tagged with a label and an object type.
 */
public enum PLPriceObject {
  /**
   * objName is the label; objType is the type string the product handler uses to build each Poid.
   */
  PRODUCT("product", "/product"), 
  DISCOUNT("discount", "/discount"), 
  DEAL("deal", "/deal"),
  PLAN("plan", "/plan"), 
  PLANLIST("planlist", "/group/plan_list"),
  SPONSORSHIP("sponsorship", "/sponsorship"),
  DEPENDENCY("dependency", "/dependency"), 
  BESTPRICING("bestpricing", "/best_pricing"),
  OFFERPROFILE("offerprofile", "/offer_profile"),
  TRANSITION("transition", "/transition");

    PLPriceObject(String objName, String objType) {
        this.objName = objName;
        this.objType = objType;
    }

    private String objName;
    private String objType;

    public String getObjName() {
        return objName;
    }
    public String getObjType() {
        return objType;
    }
}
