/*
 * Product id and price pair from the config's product list, with plain getters and setters.
 */
package com.dg.sdk.model;

public class AuxInfo{
    private String productId;
    private String price;

    public String getPrice(){
        return price;
    }

    public void reset(String strName){

    }

    public String getProductId(){
        return productId;
    }

    public void setPrice(String price){
        this.price = price;
    }

    public void setProductId(String productId){
        this.productId = productId;
    }
}
