/*
 * Turns one parsed map record into a chart mark: the constructor reads coordinates from a
 * comma-separated id and maps the type code, color and category onto a numeric kind. Every later
 * lookup (name and detail strings, icon, anchor, light test) switches on that kind, and an info
 * text of "perch" overrides the plain kinds 0 to 3. For lights the info field carries
 * ";;;"-separated values, which buildLabel condenses into a short label and getDetails expands
 * into localized lines. Names and details need an Android Context to resolve string resources.
 */
package app.map;

import android.content.Context;

import de.valrovan.navship.R;

// Lateral Marker and legacy lights (bel, bsp...)
public class LateralEntry {
   /**
    * Taken from the first two comma-separated parts of the id; they stay 0 when the id has fewer
    * parts.
    */
   public float coordX;
   public float coordY;
   /**
    * Raw object text: for lights it holds ";;;"-separated color, nominal range, geographic range
    * and period; otherwise it is only compared with "perch".
    */
   public String info;
   public String category;
   public String color;
   /**
    * Set by the constructor: -1 for an unrecognised type, 0 to 13 for buoys and beacons, 14 to 21
    * for lights, 22 for "rck" and 23 for "wrk".
    */
   public byte kind;
   public String label;

   /**
    * color and category are lowercased before the try block, so a null for either throws out of
    * the constructor and is not caught; label is replaced only for lights.
    */
   LateralEntry(String id, String type, String category, String color, String label, String object) {
      this.color = color.toLowerCase();
      this.category = category.toLowerCase();
      this.info = object;
      this.label = label;
      try {
         String[] coords = id.split(",");
         if (coords.length > 1) {
            coordX = Float.parseFloat(coords[0]);
            coordY = Float.parseFloat(coords[1]);
            // Set to -1 only once both coordinates have parsed, so an unknown type ends as -1,
            // while a short id leaves kind at its default 0.
            kind = -1;
	          // The checks run in order and later ones overwrite earlier ones: yellow gives 10,
	          // but a "g"/"r" color or an "s"/"p" category then replaces it, so color "yellow"
	          // with category "s" ends as 2; category "waterway_separation" and color "horizontal"
	          // override everything before them.
	          if (type.equals("bul")) { // buoys
                      if (color.equalsIgnoreCase("yellow")) {
                         kind = 10;
                      }

                      if (color.equalsIgnoreCase("g")) {
                         kind = 2;
                      } else if (color.equalsIgnoreCase("r")) {
                         kind = 3;
                      } else if (category.equalsIgnoreCase("s")) {
                         kind = 2;
                      } else if (category.equalsIgnoreCase("p")) {
                         kind = 3;
                      }

                      if (category.equalsIgnoreCase("waterway_separation")) {
                          kind = 12;
                      }
                    if (color.equalsIgnoreCase("horizontal")) {
                        kind = 13;
                    }
	          }

               // An explicit g/r color decides between 0 and 1; the s/p category decides only when
               // neither color matches.
               if (type.equals("bel")) {
                  if (color.equalsIgnoreCase("g")) {
                     kind = 0;
                  } else if (color.equalsIgnoreCase("r")) {
                     kind = 1;
                  } else if (category.equalsIgnoreCase("s")) {
                     kind = 0;
                  } else if (category.equalsIgnoreCase("p")) {
                     kind = 1;
                  }
               }

               // Both codes share kinds 4 (north) to 7 (west); any other category leaves -1.
               if (type.equals("buc") || type.equals("bec")) {
                  if (category.equalsIgnoreCase("north")) {
                     kind = 4;
                  }

                  if (category.equalsIgnoreCase("east")) {
                     kind = 5;
                  }

                  if (category.equalsIgnoreCase("south")) {
                     kind = 6;
                  }

                  if (category.equalsIgnoreCase("west")) {
                     kind = 7;
                  }
               }

               // Always 8, or 9 when the color is black.
               if (type.equals("bid")) {
                  kind = 8;
                  if (color.equalsIgnoreCase("black")) {
                     kind = 9;
                  }
               }

               if (type.equals("bsp") || type.equals("bes")) {
                  kind = 10;
               }

               if (type.equals("bsw")) {
                  kind = 11;
               }

               // Starts as 21 with the label rebuilt from info; a recognised color, as a full word
               // or an initial, narrows it to one of 14 to 20.
               if (type.equals("lig")) {
                  kind = 21; // light
	               this.label = buildLabel();
                  if (this.color.equalsIgnoreCase("white") || this.color.equalsIgnoreCase("w")) {
                     kind = 20;
                  }
                  if (this.color.equalsIgnoreCase("red") || this.color.equalsIgnoreCase("r")) {
                     kind = 15;
                  }

                  if (this.color.equalsIgnoreCase("green") || this.color.equalsIgnoreCase("g")) {
                     kind = 16;
                  }

                  if (this.color.equalsIgnoreCase("yellow") || this.color.equalsIgnoreCase("y")) {
                     kind = 14;
                  }

                  if (this.color.equalsIgnoreCase("blue") || this.color.equalsIgnoreCase("b")) {
                     kind = 19;
                  }

                  if (this.color.equalsIgnoreCase("violet") || this.color.equalsIgnoreCase("v")) {
                     kind = 18;
                  }

                  if (this.color.equalsIgnoreCase("orange") || this.color.equalsIgnoreCase("o")) {
                     kind = 17;
                  }
               }

              if (type.equals("rck")) {
                  kind = 22;
              }

              if (type.equals("wrk")) {
                  kind = 23;
              }
      	}
      } catch (Exception err) {
         // A bad number, or a null type or info, lands here; fields set before the failure keep
         // their values.
         err.printStackTrace();
      } catch (OutOfMemoryError oom) {
         oom.printStackTrace();
      }
   }

   /**
    * Returns {name string id, detail string id}, where the detail is 0 for lights and custom
    * marks. Info "perch" selects the perch strings for kinds 0 to 3, and any other kind falls
    * through to the chain below. Any unmatched kind, including -1, gets the custom-mark name.
    */
   private int[] resourceIds() {
      if (info.equalsIgnoreCase("perch")) {
         if(kind==3 || kind==1){
            return new int[]{R.string.obj_perch_red, R.string.obj_perch_red_detail};
         }
         if(kind==2 || kind==0) {
            return new int[]{R.string.obj_perch_green, R.string.obj_perch_green_detail};
         }
      }

      if (kind == 3) {
          return new int[]{R.string.obj_buoy_cone, R.string.obj_buoy_cone_detail};
      }
      else if (kind == 2) {
          return new int[]{R.string.obj_buoy_porte, R.string.obj_buoy_porte_detail};
      }
      else if (kind == 1) {
          return new int[]{R.string.obj_beacon_container, R.string.obj_beacon_container_detail};
      }
      else if (kind == 0) {
          return new int[]{R.string.obj_beacon_tower, R.string.obj_beacon_tower_detail};
      }
      else if (kind == 4) {
          return new int[]{R.string.obj_buoy_north, R.string.obj_buoy_north_detail};
      }
      else if (kind == 5) {
          return new int[]{R.string.obj_buoy_east, R.string.obj_buoy_east_detail};
      }
      else if (kind == 6) {
          return new int[]{R.string.obj_buoy_south, R.string.obj_buoy_south_detail};
      }
      else if (kind == 7) {
          return new int[]{R.string.obj_buoy_west, R.string.obj_buoy_west_detail};
      }
      else if (kind == 8) {
          return new int[]{R.string.obj_buoy_isolated, R.string.obj_buoy_isolated_detail};
      }
      else if (kind == 9) {
          return new int[]{R.string.obj_buoy_black, R.string.obj_buoy_black_detail};
      }
      else if (kind == 15){
         return new int[]{R.string.obj_light_red, 0};
      }
      else if (kind == 16){
         return new int[]{R.string.obj_light_green, 0};
      }
      else if (kind == 14){
         return new int[]{R.string.obj_light_yellow, 0};
      }
      else if (kind == 17){
         return new int[]{R.string.obj_light_orange, 0};
      }
      else if (kind == 19){
         return new int[]{R.string.obj_light_blue, 0};
      }
      else if (kind == 20){
         return new int[]{R.string.obj_light_white, 0};
      }
      else if (kind == 21){
         return new int[]{R.string.obj_light_flash, 0};
      }
      else if (kind == 18){
         return new int[]{R.string.obj_light_violet, 0};
      }
      else if (kind == 10) {
          return new int[]{R.string.obj_yellow, R.string.obj_yellow_detail};
      }
      else if (kind == 11) {
          return new int[]{R.string.obj_sea_water, R.string.obj_sea_water_detail};
      }
      else if (kind == 12) {
          return new int[]{R.string.obj_separation, R.string.obj_separation_detail};
      }
      else if (kind == 13) {
          return new int[]{R.string.obj_red_green, R.string.obj_red_green_detail};
      }
      else if (kind == 22) {
          return new int[]{R.string.obj_rock, R.string.obj_rock_details};
      }
      else if (kind == 23) {
          return new int[]{R.string.obj_marine_spatial, R.string.obj_marine_spatial_details};
      }
      return new int[] {R.string.obj_custom_mark, 0};
   }

   /**
    * Matches on the lowercased field, so a full word and its initial give the same localized name;
    * "lilac" also maps to violet, and an unknown value comes back as stored.
    */
   private String colorName(Context c){
      if (color != null) {
         switch (color){
            case "r":
            case "red":
               return c.getResources().getString(R.string.color_red);
            case "b":
            case "blue":
               return c.getResources().getString(R.string.color_blue);
            case "g":
            case "green":
               return c.getResources().getString(R.string.color_green);
            case "y":
            case "yellow":
               return c.getResources().getString(R.string.color_yellow);
            case "w":
            case "white":
               return c.getResources().getString(R.string.color_white);
            case "v":
            case "violet":
            case "lilac":
               return c.getResources().getString(R.string.color_violet);
            case "o":
            case "orange":
               return c.getResources().getString(R.string.color_orange);
            default:
               return color;
         }
      }
      return  "";
   }
   /**
    * Lowercases again before the switch; any code without a case is returned unchanged.
    */
   private String categoryName(Context c){
      if(category!=null){
         switch (category.toLowerCase()){
            case "al":
               return c.getResources().getString(R.string.category_al);
            case "f":
               return c.getResources().getString(R.string.category_f);
            case "fl":
               return c.getResources().getString(R.string.category_fl);
            case "lfl":
               return c.getResources().getString(R.string.category_lfl);
            case "iso":
               return c.getResources().getString(R.string.category_iso);
            case "iuq":
               return c.getResources().getString(R.string.category_iuq);
            case "oc":
               return c.getResources().getString(R.string.category_oc);
            case "q":
               return c.getResources().getString(R.string.category_q);
            case "vq":
               return c.getResources().getString(R.string.category_vq);
            default:
               return category;
         }
      }
      return "";
   }

   /**
    * Returns an x,y pair of fractions: lights use 0.2 for both, a rock uses the centre, and other
    * marks are centred across near the bottom. With shadow, y becomes 0.33 instead of 0.2 for
    * lights and 0.8 instead of 0.95 for marks; rocks ignore the flag.
    */
   public float[] getAnchor(boolean shallAccountShadow){
      if(isLight()){
         if (shallAccountShadow) return new float[]{0.2f,0.33f};
         else return new float[]{0.2f,0.2f};
      }
      else{
          if (kind == 22)return new float[]{0.5f,0.5f};// rock
         if (shallAccountShadow)return new float[]{0.5f,0.8f};
         else return new float[]{0.5f,0.95f};
      }
   }

   /**
    * Empty for every kind whose detail id is 0, such as all lights.
    */
   public String getDescription(Context c) {
      String d = "";
      if(resourceIds()[1] != 0) {
         d = c.getResources().getString(resourceIds()[1]);
      }
      return d;
   }

   /**
    * Perch info wins over kinds 0 to 3, as in resourceIds; each other kind has its own drawable,
    * and -1 or any unlisted kind returns 0.
    */
   int getIconRes() {
      if((kind==3||kind==1) && info.equalsIgnoreCase("perch")) return R.drawable.marker_red_rect;
      if((kind==2||kind==0) && info.equalsIgnoreCase("perch")) return R.drawable.marker_green_triangle;
      if(kind==1) return R.drawable.marker_cylinder;
      if(kind==0) return R.drawable.marker_column;
      if(kind==3) return R.drawable.buoy_red;
      if(kind==2) return R.drawable.buoy_green;
      if(kind==4) return R.drawable.buoy_north_triangle;
      if(kind==5) return R.drawable.buoy_east_triangle;
      if(kind==6) return R.drawable.buoy_south_triangle;
      if(kind==7) return R.drawable.buoy_west_triangle;
      if(kind==8) return R.drawable.buoy_isolated;
      if(kind==9) return R.drawable.buoy_black;
      if(kind==10) return R.drawable.buoy_yellow;
      if(kind==11) return R.drawable.buoy_seawater;
      if(kind==12) return R.drawable.marker_separation;
      if(kind==13) return R.drawable.marker_red_green;
      if(kind==15) return R.drawable.zmarker_light_red;
      if(kind==16) return R.drawable.zmarker_light_green;
      if(kind==14) return R.drawable.zmarker_light_yellow;
      if(kind==17) return R.drawable.zmarker_light_orange;
      if(kind==19) return R.drawable.zmarker_light_blue;
      if(kind==18) return R.drawable.zmarker_light_violet;
      if(kind==20) return R.drawable.zmarker_light_white;
      if(kind==21) return R.drawable.zmarker_light;
      if(kind==22) return R.drawable.ic_rock;
      if(kind==23) return R.drawable.ic_marineref;
      return 0;
   }

   /**
    * Packs a light as the uppercased category, a colon, the color's initial, then the period plus
    * "s" and the nominal range plus "m", skipping empty fields. For category "fl" and info
    * "green;;;5;;;3;;;4" this gives "FL:G4s5m".
    */
   public String buildLabel() {
      // String.split drops trailing empty fields, so ls can be smaller than the number of
      // separators suggests; each index is guarded by a length check.
      String[] entries = info.split(";;;");
      int ls = entries.length;
      String output = category.toUpperCase();

      if (ls > 0) {
         if(!entries[0].isEmpty()){
            output += ":" + entries[0].substring(0,1).toUpperCase();
         }
      }
      if (ls > 3) {
         if(!entries[3].isEmpty()){
            output += entries[3]+"s";
         }
      }

     if(ls > 1){
        if(!entries[1].isEmpty()){
           output += entries[1]+"m";
        }
      }

      return output;
   }

   /**
    * Builds CRLF-separated localized lines for category, color, nominal range, geographic range in
    * SM and period in seconds; addSeparator records whether a line already precedes, so the
    * separator goes only between lines. Falls back to label when nothing was written.
    */
   public  String getDetails(Context context) {
      String[] entries = info.split(";;;");
      String output = "";
      String separator = "\r\n";
      boolean addSeparator = false;
      if(!category.isEmpty()){
         output += context.getResources().getString(R.string.category) + ": " + categoryName(context);
         addSeparator = true;
      }
      if(!color.isEmpty()){
         if(addSeparator){
            output += separator;
         }
         addSeparator = true;
         output += context.getResources().getString(R.string.color) + ": " + colorName(context);
      }

      // Needs at least four fields: "red;;;5;;;3;;;" splits into three because the trailing empty
      // field is dropped, so neither range is shown.
      if(entries.length>3){
         /*
       * G-0: Lateral colour, G-1: Nominal Range, G-2: Geographic Range, G-3: Period
       */

        if(!entries[1].isEmpty()) {
           if(addSeparator){
              output += separator;
           }
           addSeparator = true;
           try {
              // A numeric range goes through AppState. Anything unparsable is shown raw with "
              // m".
              double nominalRange = Double.parseDouble(entries[1]);
              output += context.getResources().getString(R.string.nominal_range) + ": " + AppState.formatLength(nominalRange);
           }catch(Exception e){
              output += context.getResources().getString(R.string.nominal_range) + ": " + entries[1]+" m";
           }
        }
        if(!entries[2].isEmpty()){
           if(addSeparator){
              output += separator;
           }
           addSeparator = true;
           output += context.getResources().getString(R.string.geographic_range) + ": " + entries[2]+" SM";
        }
        if(!entries[3].isEmpty()) {
           if(addSeparator){
              output += separator;
           }
           addSeparator = true;
           output += context.getResources().getString(R.string.period) + ": " + entries[3]+" s";
        }
      }
      if(output.isEmpty()){
         return label;
      }
      return output;
   }

   /**
    * Uses the first id from resourceIds, which falls back to the custom-mark name.
    */
   public String getName(Context c){
      return c.getResources().getString(resourceIds()[0]);
   }

   /**
    * False both for a zero id and for the blank marker drawable.
    */
   boolean hasIcon() {
      int iconRes = getIconRes();
      return iconRes != 0 && iconRes != R.drawable.marker_blank;
   }

   /**
    * Exactly kinds 14 to 21, the range the constructor assigns to the "lig" type.
    */
   public boolean isLight() {
      return kind == 15 || kind == 19 || kind == 14 || kind == 16 || kind == 18 || kind == 17 || kind == 20 || kind == 21;
   }
}
