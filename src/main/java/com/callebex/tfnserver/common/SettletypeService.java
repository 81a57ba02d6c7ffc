/*
 * Provides a settlement-type name lookup that returns an empty string for every settleid.
 */
package com.callebex.tfnserver.common;

/**
 *
 * <p>Description: 结算方式处理</p>
 *
 */
public class SettletypeService {

    public SettletypeService() {
    }

     /**
      * 返回结算方式
      */
     public static String getSettleName(String settleid) {
          return "";
     }
}
