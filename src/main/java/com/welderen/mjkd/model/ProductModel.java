/*
 * Parses a serializable product with its id, picture, name and an ordered list of image strings
 * copied from the ImageList array.
 */
package com.welderen.mjkd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc 商品
 */
public class ProductModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String ID;
	public String Picture;
	public String Name;
	public List<String> ImageList;
	
	public ProductModel(JSONObject json) throws JSONException {
		ID = json.getString("ID");
		Picture = json.getString("Picture");
		Name = json.getString("Name");
		JSONArray jsonArray = json.getJSONArray("ImageList");
		// getJSONArray throws rather than returning null when ImageList is absent, so the list is
		// filled whenever construction succeeds. An empty array gives an empty list.
		if (jsonArray != null) {
			ImageList = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				String image = jsonArray.getString(i);
				ImageList.add(image);
			}
		}
	}
}
