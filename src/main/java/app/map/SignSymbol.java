/*
 * Describes a navigation sign placed on the map: a code naming the sign, a kind, an optional
 * caption and an x/y offset parsed from an "x,y" string. getTextResourceIds maps a code to a pair
 * of string resource ids for its title and description. getIcon maps the same code to a drawable
 * loaded through BitmapDescriptorFactory, and hasIcon only asks whether getIcon found one. Both
 * lookups are plain string switches, so a new sign code needs a case in each switch to get both
 * text and an icon.
 */
package app.map;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;

public class SignSymbol {

    /**
     * Set only by the constructor, and only when the offset string has at least two parts;
     * otherwise kind stays 0.
     */
    public int kind;
    /**
     * Stays null when the offset string had no comma, so any later getIcon call on such an
     * instance throws in the switch.
     */
    public String code;
    private String caption;
    /**
     * Parsed from the csv argument, for example "0.5,1.0" gives offsetX 0.5 and offsetY 1.0.
     */
    public float offsetX, offsetY;

    // csv holds the symbol offset as "x,y"
    SignSymbol(String csv, String code, int kind) {
        try {
            // A string without a comma, such as "0.5", splits into one part and leaves every field
            // at its default. Extra parts after the second are ignored.
            String coords[] = csv.split(",");
            if (coords.length > 1) {
                // code is assigned before the numbers are parsed. If the first number fails, code
                // is already set while the offsets and kind keep their defaults.
                this.code = code;
                this.offsetX  = Float.parseFloat(coords[0]);
                this.offsetY  = Float.parseFloat(coords[1]);
                this.kind = kind;
            }
        }
        catch(Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the caption as given; nothing in this class reads it back.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    // string resource ids of the sign's title and description, {0, 0} for unknown codes
    public static int[] getTextResourceIds(String code) {
        switch(code) {
            case "stop":
                return new int[]{2131952555, 2131952556};
            // The left and right variants return one shared text pair; only getIcon tells them
            // apart.
            case "move_to_left":
                return new int[]{2131952557, 2131952558};
            case "move_to_right":
                return new int[]{2131952557, 2131952558};
            // Port and starboard get different text pairs, unlike the left and right pair above.
            case "move_to_port":
                return new int[]{2131952577, 2131952578};
            case "move_to_starboard":
                return new int[]{2131952575, 2131952576};
            // Both crossing directions share one text pair, as do both give-way variants below.
            case "cross_to_port":
                return new int[]{2131952573, 2131952574};
            case "cross_to_starboard":
                return new int[]{2131952573, 2131952574};
            case "keep_to_port":
                return new int[]{2131952587, 2131952588};
            case "keep_to_starboard":
                return new int[]{2131952585, 2131952586};
            case "give_way_junction":
                return new int[]{2131952547, 2131952548};
            case "give_way_crossing":
                return new int[]{2131952547, 2131952548};
            // Here the two ids of the pair come from separate ranges, unlike most neighbouring
            // pairs whose ids are consecutive.
            case "pile":
                return new int[]{2131952063, 2131952362};
            // Proceed, opening and no_passage each have left and right variants that share a text
            // pair and differ only in icon.
            case "proceed_to_left":
                return new int[]{2131952531, 2131952532};
            case "proceed_to_right":
                return new int[]{2131952531, 2131952532};
            case "opening_to_left":
                return new int[]{2131952523, 2131952524};
            case "opening_to_right":
                return new int[]{2131952523, 2131952524};
            case "overhead_cable":
                return new int[]{2131952596, 2131952597};
            case "keep_lockout":
                return new int[]{2131952549, 2131952550};
            case "sound_horn":
                return new int[]{2131952551, 2131952552};
            case "weir":
                return new int[]{2131952529, 2131952530};
            case "no_turning":
                return new int[]{2131952642, 2131952643};
            case "no_passage_left":
                return new int[]{2131952583, 2131952584};
            case "no_passage_right":
                return new int[]{2131952583, 2131952584};
            case "no_high_speeds":
                return new int[]{2131952591, 2131952592};
            // The passing and overtaking prohibitions share their first id with their convoy forms
            // and differ only in the second id.
            case "no_convoy_passing":
                return new int[]{2131952582, 2131952304};
            case "no_convoy_overtaking":
                return new int[]{2131952560, 2131952303};
            case "no_passing":
                return new int[]{2131952582, 2131952602};
            case "no_overtaking":
                return new int[]{2131952560, 2131952581};
            case "no_sailing_craft":
                return new int[]{2131952567, 2131952568};
            case "no_unpowered_craft":
                return new int[]{2131952565, 2131952566};
            case "no_sailboards":
                return new int[]{2131952563, 2131952564};
            case "no_waterbikes":
                return new int[]{2131952561, 2131952562};
            case "no_waterskiing":
                return new int[]{2131952569, 2131952570};
            case "no_wash":
                return new int[]{2131952517, 2131952518};
            case "no_motor_craft":
                return new int[]{2131952521, 2131952522};
            case "no_entry":
                return new int[]{2131952516, 2131952537};
            case "navigation_restrictions":
                return new int[]{2131952535, 2131952536};
            case "notice_to_mooring":
                return new int[]{2131952640, 2131952641};
            // Telephone, drinking water and most of the permitted signs further down share the
            // same first id and differ only in the second.
            case "telephone":
                return new int[]{2131952318, 2131952627};
            case "closed_area":
                return new int[]{2131952538, 2131952559};
            // Mooring, anchoring and berthing permitted share one first id, and turning_area uses
            // that same id as its second.
            case "mooring_permitted":
                return new int[]{2131952425, 2131952593};
            case "anchoring_permitted":
                return new int[]{2131952425, 2131952618};
            case "berthing_permitted":
                return new int[]{2131952425, 2131952604};
            case "turning_area":
                return new int[]{2131952621, 2131952425};
            case "no_anchoring":
                return new int[]{2131952298, 2131952299};
            case "no_berthing":
                return new int[]{2131952603, 2131952622};
            // All twelve berthing variants share one first id. Their second ids run consecutively
            // within each group: unmarked then marked 1 to 3, separately for the general,
            // non-pushing and pushing forms.
            case "berthing_unmarked":
                return new int[]{2131952605, 2131952614};
            case "berthing_marked_1":
                return new int[]{2131952605, 2131952615};
            case "berthing_marked_2":
                return new int[]{2131952605, 2131952616};
            case "berthing_marked_3":
                return new int[]{2131952605, 2131952617};
            case "berthing_unmarked_non_pushing":
                return new int[]{2131952605, 2131952610};
            case "berthing_marked_non_pushing_1":
                return new int[]{2131952605, 2131952611};
            case "berthing_marked_non_pushing_2":
                return new int[]{2131952605, 2131952612};
            case "berthing_marked_non_pushing_3":
                return new int[]{2131952605, 2131952613};
            case "berthing_unmarked_pushing":
                return new int[]{2131952605, 2131952606};
            case "berthing_marked_pushing_1":
                return new int[]{2131952605, 2131952607};
            case "berthing_marked_pushing_2":
                return new int[]{2131952605, 2131952608};
            case "berthing_marked_pushing_3":
                return new int[]{2131952605, 2131952609};
            case "vehicle_loading_berth":
                return new int[]{2131952619, 2131952620};
            case "channel_one_way":
                return new int[]{2131952533, 2131952534};
            case "channel_two_way":
                return new int[]{2131952637, 2131952638};
            case "prohibition_ends":
                return new int[]{2131952624, 2131952625};
            case "no_launching_beaching":
                return new int[]{2131952589, 2131952590};
            case "ferry_independent":
                return new int[]{2131952600, 2131952601};
            case "ferry_non_independent":
                return new int[]{2131952598, 2131952599};
            case "entry_permitted":
                return new int[]{2131952579, 2131952580};
            case "drinking_water":
                return new int[]{2131952318, 2131952626};
            case "motor_craft_permitted":
                return new int[]{2131952318, 2131952628};
            case "sport_craft_permitted":
                return new int[]{2131952318, 2131952629};
            case "unpowered_craft_permitted":
                return new int[]{2131952318, 2131952630};
            case "sailing_craft_permitted":
                return new int[]{2131952318, 2131952634};
            case "sailboards_permitted":
                return new int[]{2131952318, 2131952631};
            case "waterbikes_permitted":
                return new int[]{2131952318, 2131952632};
            // The only permitted sign in this block with its own pair instead of the shared first
            // id.
            case "waterskiing_permitted":
                return new int[]{2131952594, 2131952595};
            case "launching_beaching_permitted":
                return new int[]{2131952318, 2131952636};
            case "high_speeds_permitted":
                return new int[]{2131952318, 2131952633};
        }
        // Reached only when no case matched.
        return new int[]{0, 0};
    }

    boolean hasIcon() {
        // Decides by building the full descriptor through getIcon and checking it for null, so it
        // has the same cost and the same null-code failure as getIcon.
        return getIcon() != null;
    }

    BitmapDescriptor getIcon() {
        // Uses the same exact, case-sensitive matching as getTextResourceIds, but every listed
        // code gets its own drawable, including each left/right and port/starboard variant.
        // BitmapDescriptorFactory needs the maps library to be initialised before these calls.
        switch(code) {
            case "stop":
                return BitmapDescriptorFactory.fromResource(2131231235);
            // Left and right, and port and starboard, load separate drawables here, even where
            // getTextResourceIds gives them identical text.
            case "move_to_left":
                return BitmapDescriptorFactory.fromResource(2131231199);
            case "move_to_right":
                return BitmapDescriptorFactory.fromResource(2131231201);
            case "move_to_port":
                return BitmapDescriptorFactory.fromResource(2131231200);
            case "move_to_starboard":
                return BitmapDescriptorFactory.fromResource(2131231202);
            case "cross_to_port":
                return BitmapDescriptorFactory.fromResource(2131231184);
            case "cross_to_starboard":
                return BitmapDescriptorFactory.fromResource(2131231185);
            case "keep_to_port":
                return BitmapDescriptorFactory.fromResource(2131231194);
            case "keep_to_starboard":
                return BitmapDescriptorFactory.fromResource(2131231195);
            case "give_way_junction":
                return BitmapDescriptorFactory.fromResource(2131231191);
            case "give_way_crossing":
                return BitmapDescriptorFactory.fromResource(2131231190);
            case "pile":
                return BitmapDescriptorFactory.fromResource(2131231280);
            case "proceed_to_left":
                return BitmapDescriptorFactory.fromResource(2131231228);
            case "proceed_to_right":
                return BitmapDescriptorFactory.fromResource(2131231229);
            case "opening_to_left":
                return BitmapDescriptorFactory.fromResource(2131231225);
            case "opening_to_right":
                return BitmapDescriptorFactory.fromResource(2131231226);
            case "overhead_cable":
                return BitmapDescriptorFactory.fromResource(2131231227);
            case "keep_lockout":
                return BitmapDescriptorFactory.fromResource(2131231193);
            case "sound_horn":
                return BitmapDescriptorFactory.fromResource(2131231233);
            case "weir":
                return BitmapDescriptorFactory.fromResource(2131231243);
            case "no_turning":
                return BitmapDescriptorFactory.fromResource(2131231219);
            case "no_passage_left":
                return BitmapDescriptorFactory.fromResource(2131231214);
            case "no_passage_right":
                return BitmapDescriptorFactory.fromResource(2131231215);
            case "no_high_speeds":
                return BitmapDescriptorFactory.fromResource(2131231209);
            case "no_convoy_passing":
                return BitmapDescriptorFactory.fromResource(2131231207);
            case "no_convoy_overtaking":
                return BitmapDescriptorFactory.fromResource(2131231206);
            case "no_passing":
                return BitmapDescriptorFactory.fromResource(2131231216);
            case "no_overtaking":
                return BitmapDescriptorFactory.fromResource(2131231213);
            case "no_sailing_craft":
                return BitmapDescriptorFactory.fromResource(2131231218);
            case "no_unpowered_craft":
                return BitmapDescriptorFactory.fromResource(2131231220);
            case "no_sailboards":
                return BitmapDescriptorFactory.fromResource(2131231217);
            case "no_waterbikes":
                return BitmapDescriptorFactory.fromResource(2131231222);
            case "no_waterskiing":
                return BitmapDescriptorFactory.fromResource(2131231223);
            case "no_wash":
                return BitmapDescriptorFactory.fromResource(2131231221);
            case "no_motor_craft":
                return BitmapDescriptorFactory.fromResource(2131231212);
            case "no_entry":
                return BitmapDescriptorFactory.fromResource(2131231208);
            case "navigation_restrictions":
                return BitmapDescriptorFactory.fromResource(2131231203);
            case "notice_to_mooring":
                return BitmapDescriptorFactory.fromResource(2131231211);
            case "telephone":
                return BitmapDescriptorFactory.fromResource(2131231236);
            case "closed_area":
                return BitmapDescriptorFactory.fromResource(2131231183);
            case "mooring_permitted":
                return BitmapDescriptorFactory.fromResource(2131231197);
            case "anchoring_permitted":
                return BitmapDescriptorFactory.fromResource(2131231169);
            case "berthing_permitted":
                return BitmapDescriptorFactory.fromResource(2131231179);
            case "turning_area":
                return BitmapDescriptorFactory.fromResource(2131231237);
            case "no_anchoring":
                return BitmapDescriptorFactory.fromResource(2131231204);
            case "no_berthing":
                return BitmapDescriptorFactory.fromResource(2131231205);
            // Each berthing variant, marked or unmarked, pushing or not, has a distinct icon,
            // although they share their title text.
            case "berthing_unmarked":
                return BitmapDescriptorFactory.fromResource(2131231180);
            case "berthing_marked_1":
                return BitmapDescriptorFactory.fromResource(2131231170);
            case "berthing_marked_2":
                return BitmapDescriptorFactory.fromResource(2131231171);
            case "berthing_marked_3":
                return BitmapDescriptorFactory.fromResource(2131231172);
            case "berthing_unmarked_non_pushing":
                return BitmapDescriptorFactory.fromResource(2131231181);
            case "berthing_marked_non_pushing_1":
                return BitmapDescriptorFactory.fromResource(2131231173);
            case "berthing_marked_non_pushing_2":
                return BitmapDescriptorFactory.fromResource(2131231174);
            case "berthing_marked_non_pushing_3":
                return BitmapDescriptorFactory.fromResource(2131231175);
            case "berthing_unmarked_pushing":
                return BitmapDescriptorFactory.fromResource(2131231182);
            case "berthing_marked_pushing_1":
                return BitmapDescriptorFactory.fromResource(2131231176);
            case "berthing_marked_pushing_2":
                return BitmapDescriptorFactory.fromResource(2131231177);
            case "berthing_marked_pushing_3":
                return BitmapDescriptorFactory.fromResource(2131231178);
            case "vehicle_loading_berth":
                return BitmapDescriptorFactory.fromResource(2131231240);
            case "channel_one_way":
                return BitmapDescriptorFactory.fromResource(2131231224);
            case "channel_two_way":
                return BitmapDescriptorFactory.fromResource(2131231238);
            case "prohibition_ends":
                return BitmapDescriptorFactory.fromResource(2131231230);
            case "no_launching_beaching":
                return BitmapDescriptorFactory.fromResource(2131231210);
            case "ferry_independent":
                return BitmapDescriptorFactory.fromResource(2131231188);
            case "ferry_non_independent":
                return BitmapDescriptorFactory.fromResource(2131231189);
            // The permitted signs that share a title text all have different drawables.
            case "entry_permitted":
                return BitmapDescriptorFactory.fromResource(2131231187);
            case "drinking_water":
                return BitmapDescriptorFactory.fromResource(2131231186);
            case "motor_craft_permitted":
                return BitmapDescriptorFactory.fromResource(2131231198);
            case "sport_craft_permitted":
                return BitmapDescriptorFactory.fromResource(2131231234);
            case "unpowered_craft_permitted":
                return BitmapDescriptorFactory.fromResource(2131231239);
            case "sailing_craft_permitted":
                return BitmapDescriptorFactory.fromResource(2131231232);
            case "sailboards_permitted":
                return BitmapDescriptorFactory.fromResource(2131231231);
            case "waterbikes_permitted":
                return BitmapDescriptorFactory.fromResource(2131231241);
            case "waterskiing_permitted":
                return BitmapDescriptorFactory.fromResource(2131231242);
            case "launching_beaching_permitted":
                return BitmapDescriptorFactory.fromResource(2131231196);
            case "high_speeds_permitted":
                return BitmapDescriptorFactory.fromResource(2131231192);
        }
        // Unknown codes give null, which makes hasIcon false.
        return null;
    }

}
