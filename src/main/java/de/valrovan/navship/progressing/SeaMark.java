/*
 * Models one navigation notice placed on a map: the constructor parses a "lat,lng" string and
 * stores a type key and a rotation, and two switch lookups turn that key into display data.
 * getIdentifiersByType maps a key to a pair of string resource ids for text. getImageResource maps
 * the instance's current type to a Google Maps BitmapDescriptor icon, and isKnown reuses that icon
 * lookup to decide whether a key is recognised. Both lookups compare against the same private key
 * constants. The fields are plain mutable state, checked only by the constructor's coordinate
 * split.
 */
package de.valrovan.navship.progressing;

import com.google.android.gms.maps.model.BitmapDescriptor;

import de.valrovan.navship.R;

import static com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource;

public class SeaMark {

    /**
     * Key strings that a mark's type must equal exactly. Both switches match with case-sensitive
     * String.equals, so "No_Entry" or " no_entry" reaches the default branch. Several constant
     * names differ from their values: TYPE_OPEN_RIGHT holds "opening_to_right" and TYPE_ONE_WAY
     * holds "channel_one_way", so incoming data must be matched against the values. A new type
     * needs a case in getImageResource to count as known and a case in getIdentifiersByType to get
     * text.
     */
    private static final String TYPE_NO_ANCHORING = "no_anchoring";
    private static final String TYPE_NO_PASSAGE_LEFT = "no_passage_left";
    private static final String TYPE_BERTHING_UNMARKED = "berthing_unmarked";
    private static final String TYPE_NO_WATERBIKES = "no_waterbikes";
    private static final String TYPE_MOORING_PERMITTED = "mooring_permitted";
    private static final String TYPE_LAUNCHING_BEACHING_PERMITTED = "launching_beaching_permitted";
    private static final String TYPE_BERTHING_MARKED_PUSHING_1 = "berthing_marked_pushing_1";
    private static final String TYPE_BERTHING_MARKED_PUSHING_2 = "berthing_marked_pushing_2";
    private static final String TYPE_BERTHING_MARKED_PUSHING_3 = "berthing_marked_pushing_3";
    private static final String TYPE_NO_TURNING = "no_turning";
    private static final String TYPE_MOVE_TO_RIGHT = "move_to_right";
    private static final String TYPE_NO_SAILBOARDS = "no_sailboards";
    private static final String TYPE_PROCEED_TO_LEFT = "proceed_to_left";
    private static final String TYPE_PROCEED_TO_RIGHT = "proceed_to_right";
    private static final String TYPE_NO_WATERSKIING = "no_waterskiing";
    private static final String TYPE_ANCHORING_PERMITTED = "anchoring_permitted";
    private static final String TYPE_NO_PASSING = "no_passing";
    private static final String TYPE_BERTHING_MARKED_1 = "berthing_marked_1";
    private static final String TYPE_BERTHING_MARKED_2 = "berthing_marked_2";
    private static final String TYPE_BERTHING_MARKED_3 = "berthing_marked_3";
    private static final String TYPE_OVERHEAD_CABLE = "overhead_cable";
    private static final String TYPE_WATERSKIING_PERMITTED = "waterskiing_permitted";
    private static final String TYPE_BERTHING_UNMARKED_NON_PUSHING = "berthing_unmarked_non_pushing";
    private static final String TYPE_NO_OVERTAKING = "no_overtaking";
    private static final String TYPE_KEEP_TO_STARBOARD = "keep_to_starboard";
    private static final String TYPE_OPEN_RIGHT = "opening_to_right";
    private static final String TYPE_OPEN_LEFT = "opening_to_left";
    /**
     * Incoming data must carry this value exactly as written, "keep_lockout", for either switch to
     * match it.
     */
    private static final String TYPE_KEEP_LOOKOUT = "keep_lockout";
    private static final String TYPE_CROSS_TO_PORT = "cross_to_port";
    private static final String TYPE_CROSS_TO_STARBOARD = "cross_to_starboard";
    private static final String TYPE_BERTHING_PERMITTED = "berthing_permitted";
    private static final String TYPE_NO_UNPOWERED_CRAFT = "no_unpowered_craft";
    private static final String TYPE_NO_CONVOY_PASSING = "no_convoy_passing";
    private static final String TYPE_MOTOR_CRAFT_PERMITTED = "motor_craft_permitted";
    private static final String TYPE_BERTHING_MARKED_NON_PUSHING_1 = "berthing_marked_non_pushing_1";
    private static final String TYPE_BERTHING_MARKED_NON_PUSHING_2 = "berthing_marked_non_pushing_2";
    private static final String TYPE_BERTHING_MARKED_NON_PUSHING_3 = "berthing_marked_non_pushing_3";
    private static final String TYPE_SOUND_HORN = "sound_horn";
    private static final String TYPE_GIVE_WAY_CROSSING = "give_way_crossing";
    private static final String TYPE_STOP = "stop";
    private static final String TYPE_WEIR = "weir";
    private static final String TYPE_SPORT_CRAFT_PERMITTED = "sport_craft_permitted";
    private static final String TYPE_FERRY_NON_INDEPENDENT = "ferry_non_independent";
    private static final String TYPE_DRINKING_WATER = "drinking_water";
    private static final String TYPE_TURNING_AREA = "turning_area";
    private static final String TYPE_NO_MOTOR_CRAFT = "no_motor_craft";
    private static final String TYPE_NO_PASSAGE_RIGHT = "no_passage_right";
    private static final String TYPE_FERRY_INDEPENDENT = "ferry_independent";
    private static final String TYPE_UNPOWERED_CRAFT_PERMITTED = "unpowered_craft_permitted";
    private static final String TYPE_CLOSED_AREA = "closed_area";
    private static final String TYPE_NOTICE_TO_MOORING = "notice_to_mooring";
    private static final String TYPE_VEHICLE_LOADING_BERTH = "vehicle_loading_berth";
    private static final String TYPE_TELEPHONE = "telephone";
    private static final String TYPE_ENTRY_PERMITTED = "entry_permitted";
    private static final String TYPE_MOVE_TO_LEFT = "move_to_left";
    private static final String TYPE_MOVE_TO_PORT = "move_to_port";
    private static final String TYPE_SAILING_CRAFT_PERMITTED = "sailing_craft_permitted";
    private static final String TYPE_HIGH_SPEEDS_PERMITTED = "high_speeds_permitted";
    private static final String TYPE_NAVIGATION_RESTRICTIONS = "navigation_restrictions";
    private static final String TYPE_NO_ENTRY = "no_entry";
    private static final String TYPE_BERTHING_UNMARKED_PUSHING = "berthing_unmarked_pushing";
    private static final String TYPE_NO_CONVOY_OVERTAKING = "no_convoy_overtaking";
    private static final String TYPE_NO_SAILING_CRAFT = "no_sailing_craft";
    private static final String TYPE_NO_HIGH_SPEEDS = "no_high_speeds";
    private static final String TYPE_ONE_WAY = "channel_one_way";
    private static final String TYPE_NO_BERTHING = "no_berthing";
    private static final String TYPE_NO_LAUNCHING_BEACHING = "no_launching_beaching";
    private static final String TYPE_PROHIBITION_ENDS = "prohibition_ends";
    private static final String TYPE_MOVE_TO_STARBOARD = "move_to_starboard";
    private static final String TYPE_WATERBIKES_PERMITTED = "waterbikes_permitted";
    private static final String TYPE_TWO_WAY = "channel_two_way";
    private static final String TYPE_GIVE_WAY_JUNCTION = "give_way_junction";
    private static final String TYPE_SAILBOARDS_PERMITTED = "sailboards_permitted";
    private static final String TYPE_KEEP_TO_PORT = "keep_to_port";
    private static final String TYPE_NO_WASH = "no_wash";

    /**
     * Compared against the constants above at each getImageResource call, so reassigning it later
     * changes the icon and the isKnown result. It stays null when coordinates are null or split
     * into fewer than two parts, and it is null when the constructor is passed null.
     */
    public String type;
    /**
     * Parsed with Float.parseFloat from the first and second comma-separated parts, and 0.0f
     * unless that parse succeeded. A float near 53 degrees is stored in steps of about 0.0000038,
     * so more decimal places than that are rounded away.
     */
    public float lat, lng;
    /**
     * Copied from the constructor argument only when the coordinates split into at least two parts
     * and both parse; otherwise it stays 0. Nothing in this class reads it.
     */
    public int rotation;
    /**
     * Not set by the constructor, so it stays null until setId is called; within this class only
     * getId reads it.
     */
    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Static, so text can be looked up for any key without building a SeaMark. Each call returns a
     * new two-element array. Slot 0 holds a sign_N id or the shared notice or recommendation id,
     * and slot 1 holds mostly the matching _desc id or a sign text. Unmatched keys return {0, 0},
     * and 0 is never a valid Android resource id. Callers must test for it before passing either
     * slot to getString, which would throw Resources.NotFoundException.
     */
    public static int[] getIdentifiersByType(String type) {
        // A null type throws NullPointerException here before any case is tried, because a String
        // switch calls hashCode on its argument.
        switch (type) {
            case TYPE_ANCHORING_PERMITTED:
                // Permission-style entries like this put the shared recommendation or notice
                // string in slot 0 and the sign's own text in slot 1, so many keys share the same
                // slot 0.
                return new int[]{R.string.recommendation, R.string.sign_57};
            case TYPE_KEEP_TO_PORT:
                return new int[]{R.string.sign_42, R.string.sign_42_desc};
            case TYPE_KEEP_TO_STARBOARD:
                return new int[]{R.string.sign_41, R.string.sign_41_desc};
            case TYPE_NO_TURNING:
                return new int[]{R.string.sign_9, R.string.sign_9_desc};
            case TYPE_NOTICE_TO_MOORING:
                return new int[]{R.string.sign_8, R.string.sign_8_desc};
            case TYPE_DRINKING_WATER:
                return new int[]{R.string.notice, R.string.sign_61};
            case TYPE_NO_ANCHORING:
                return new int[]{R.string.no_anchoring, R.string.no_anchoring_desc};
            case TYPE_HIGH_SPEEDS_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_69};
            // The three marked-berthing variants share the sign_51 heading and differ only in
            // their sign_56 a, b and c descriptions. The pushing, non-pushing and unmarked
            // berthing groups below reuse sign_51 the same way, so slot 0 alone cannot tell them
            // apart.
            case TYPE_BERTHING_MARKED_1:
                return new int[]{R.string.sign_51, R.string.sign_56_a_desc};
            case TYPE_BERTHING_MARKED_2:
                return new int[]{R.string.sign_51, R.string.sign_56_b_desc};
            case TYPE_BERTHING_MARKED_3:
                return new int[]{R.string.sign_51, R.string.sign_56_c_desc};
            case TYPE_NO_BERTHING:
                return new int[]{R.string.sign_5, R.string.sign_5_desc};
            case TYPE_NO_OVERTAKING:
                return new int[]{R.string.sign_3, R.string.sign_3_desc};
            case TYPE_MOORING_PERMITTED:
                return new int[]{R.string.recommendation, R.string.sign_45};
            case TYPE_MOTOR_CRAFT_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_63};
            case TYPE_SPORT_CRAFT_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_65};
            case TYPE_SAILING_CRAFT_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_64};
            case TYPE_BERTHING_MARKED_NON_PUSHING_1:
                return new int[]{R.string.sign_51, R.string.sign_54_a_desc};
            case TYPE_BERTHING_MARKED_NON_PUSHING_2:
                return new int[]{R.string.sign_51, R.string.sign_54_b_desc};
            case TYPE_BERTHING_MARKED_NON_PUSHING_3:
                return new int[]{R.string.sign_51, R.string.sign_54_c_desc};
            case TYPE_BERTHING_MARKED_PUSHING_1:
                return new int[]{R.string.sign_51, R.string.sign_52_a_desc};
            case TYPE_BERTHING_MARKED_PUSHING_2:
                return new int[]{R.string.sign_51, R.string.sign_52_b_desc};
            case TYPE_BERTHING_MARKED_PUSHING_3:
                return new int[]{R.string.sign_51, R.string.sign_52_c_desc};
            case TYPE_SAILBOARDS_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_67};
            case TYPE_WATERBIKES_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_68};
            case TYPE_BERTHING_PERMITTED:
                return new int[]{R.string.recommendation, R.string.sign_50};
            case TYPE_UNPOWERED_CRAFT_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_66};
            case TYPE_WATERSKIING_PERMITTED:
                return new int[]{R.string.sign_46, R.string.sign_46_desc};
            case TYPE_LAUNCHING_BEACHING_PERMITTED:
                return new int[]{R.string.notice, R.string.sign_70};
            case TYPE_BERTHING_UNMARKED_PUSHING:
                return new int[]{R.string.sign_51, R.string.sign_51_desc};
            case TYPE_BERTHING_UNMARKED_NON_PUSHING:
                return new int[]{R.string.sign_51, R.string.sign_53_desc};
            case TYPE_BERTHING_UNMARKED:
                return new int[]{R.string.sign_51, R.string.sign_55_desc};
            case TYPE_FERRY_INDEPENDENT:
                return new int[]{R.string.sign_49, R.string.sign_49_desc};
            case TYPE_FERRY_NON_INDEPENDENT:
                return new int[]{R.string.sign_48, R.string.sign_48_desc};
            case TYPE_SOUND_HORN:
                return new int[]{R.string.sign_26, R.string.sign_26_desc};
            case TYPE_ONE_WAY:
                return new int[]{R.string.sign_18, R.string.sign_18_desc};
            case TYPE_TWO_WAY:
                return new int[]{R.string.sign_71, R.string.sign_71_desc};
            case TYPE_NO_ENTRY:
                return new int[]{R.string.sign_1, R.string.sign_1_desc};
            case TYPE_TELEPHONE:
                return new int[]{R.string.notice, R.string.sign_62};
            case TYPE_PROHIBITION_ENDS:
                return new int[]{R.string.sign_60, R.string.sign_60_desc};
            case TYPE_WEIR:
                return new int[]{R.string.sign_16, R.string.sign_16_desc};
            case TYPE_CLOSED_AREA:
                return new int[]{R.string.sign_2, R.string.sign_2_desc};
            case TYPE_VEHICLE_LOADING_BERTH:
                return new int[]{R.string.sign_58, R.string.sign_58_desc};
            case TYPE_TURNING_AREA:
                // Here the generic recommendation string sits in slot 1, so a caller that shows
                // slot 1 as body text shows that string for turning_area.
                return new int[]{R.string.sign_59, R.string.recommendation};
            case TYPE_NO_CONVOY_PASSING:
                // The convoy variants reuse the sign_4 and sign_3 ids that no_passing and
                // no_overtaking use in slot 0, but carry their own no_passing_2 and no_passing_1
                // texts.
                return new int[]{R.string.sign_4, R.string.no_passing_2};
            case TYPE_NO_CONVOY_OVERTAKING:
                return new int[]{R.string.sign_3, R.string.no_passing_1};
            case TYPE_NO_UNPOWERED_CRAFT:
                return new int[]{R.string.sign_32, R.string.sign_32_desc};
            case TYPE_NO_SAILING_CRAFT:
                return new int[]{R.string.sign_33, R.string.sign_33_desc};
            case TYPE_NO_SAILBOARDS:
                return new int[]{R.string.sign_31, R.string.sign_31_desc};
            case TYPE_NO_WATERBIKES:
                return new int[]{R.string.sign_30, R.string.sign_30_desc};
            case TYPE_NO_MOTOR_CRAFT:
                return new int[]{R.string.sign_12, R.string.sign_12_desc};
            case TYPE_NO_WATERSKIING:
                return new int[]{R.string.sign_34, R.string.sign_34_desc};
            // The left and right variants return the same pair while getImageResource gives them
            // separate icons. The same holds for proceed_to_left and proceed_to_right, and for the
            // stacked case labels further down, which fall through to one shared return.
            case TYPE_NO_PASSAGE_RIGHT:
                return new int[]{R.string.sign_40, R.string.sign_40_desc};
            case TYPE_NO_PASSAGE_LEFT:
                return new int[]{R.string.sign_40, R.string.sign_40_desc};
            case TYPE_NO_PASSING:
                return new int[]{R.string.sign_4, R.string.sign_4_desc};
            case TYPE_KEEP_LOOKOUT:
                return new int[]{R.string.sign_25, R.string.sign_25_desc};
            case TYPE_NAVIGATION_RESTRICTIONS:
                return new int[]{R.string.sign_19, R.string.sign_19_desc};
            case TYPE_NO_LAUNCHING_BEACHING:
                return new int[]{R.string.sign_43, R.string.sign_43_desc};
            case TYPE_NO_WASH:
                return new int[]{R.string.sign_10, R.string.sign_10_desc};
            case TYPE_NO_HIGH_SPEEDS:
                return new int[]{R.string.sign_44, R.string.sign_44_desc};
            case TYPE_ENTRY_PERMITTED:
                return new int[]{R.string.sign_39, R.string.sign_39_desc};
            case TYPE_PROCEED_TO_LEFT:
                return new int[]{R.string.sign_17, R.string.sign_17_desc};
            case TYPE_PROCEED_TO_RIGHT:
                return new int[]{R.string.sign_17, R.string.sign_17_desc};
            case TYPE_OPEN_RIGHT:
            case TYPE_OPEN_LEFT:
                return new int[]{R.string.sign_13, R.string.sign_13_desc};
            case TYPE_GIVE_WAY_JUNCTION:
            case TYPE_GIVE_WAY_CROSSING:
                return new int[]{R.string.sign_24, R.string.sign_24_desc};
            case TYPE_MOVE_TO_LEFT:
            case TYPE_MOVE_TO_RIGHT:
                return new int[]{R.string.sign_29, R.string.sign_29_desc};
            case TYPE_CROSS_TO_PORT:
            case TYPE_CROSS_TO_STARBOARD:
                return new int[]{R.string.sign_36, R.string.sign_36_desc};
            case TYPE_MOVE_TO_PORT:
            case TYPE_STOP:
                return new int[]{R.string.sign_28, R.string.sign_28_desc};
            case TYPE_MOVE_TO_STARBOARD:
                return new int[]{R.string.sign_37, R.string.sign_37_desc};
            case TYPE_OVERHEAD_CABLE:
                return new int[]{R.string.sign_47, R.string.sign_47_desc};
            // Reached for any key not listed, for example "buoy", which yields {0, 0}.
            default:
                return new int[]{0, 0};
        }
    }

    /**
     * Picks the map icon for this mark's current type and returns null for unlisted keys; isKnown
     * treats that null as "unknown". No result is kept between calls, so each call asks
     * BitmapDescriptorFactory.fromResource for a descriptor. That factory depends on the Google
     * Maps library having been initialised.
     */
    BitmapDescriptor getImageResource() {

        // Reads the instance field, so a null type throws NullPointerException from the switch
        // itself rather than reaching the default branch.
        switch (type) {

            case TYPE_NO_ANCHORING:
                return fromResource(R.drawable.notice_no_anchoring);

            // Directional pairs such as these share one text pair in getIdentifiersByType. Only
            // the icons chosen here tell left from right.
            case TYPE_OPEN_RIGHT:
                return fromResource(R.drawable.notice_open_right);
            case TYPE_OPEN_LEFT:
                return fromResource(R.drawable.notice_open_left);

            case TYPE_NO_PASSAGE_LEFT:
                return fromResource(R.drawable.notice_no_passage_left);
            case TYPE_NO_PASSAGE_RIGHT:
                return fromResource(R.drawable.notice_no_passage_right);

            case TYPE_BERTHING_UNMARKED:
                return fromResource(R.drawable.notice_berthing_unmarked);
            case TYPE_NO_WATERBIKES:
                return fromResource(R.drawable.notice_no_waterbikes);
            case TYPE_MOORING_PERMITTED:
                return fromResource(R.drawable.notice_mooring_permitted);
            case TYPE_LAUNCHING_BEACHING_PERMITTED:
                return fromResource(R.drawable.notice_launching_beaching_permitted);
            case TYPE_BERTHING_MARKED_PUSHING_1:
                return fromResource(R.drawable.notice_berthing_marked_pushing_1);
            case TYPE_BERTHING_MARKED_PUSHING_2:
                return fromResource(R.drawable.notice_berthing_marked_pushing_2);
            case TYPE_BERTHING_MARKED_PUSHING_3:
                return fromResource(R.drawable.notice_berthing_marked_pushing_3);
            case TYPE_NO_ENTRY:
                return fromResource(R.drawable.notice_no_entry);
            case TYPE_NO_TURNING:
                return fromResource(R.drawable.notice_no_turning);
            case TYPE_MOVE_TO_RIGHT:
                return fromResource(R.drawable.notice_move_to_right);
            case TYPE_MOVE_TO_LEFT:
                return fromResource(R.drawable.notice_move_to_left);
            case TYPE_MOVE_TO_STARBOARD:
                return fromResource(R.drawable.notice_move_to_starboard);
            case TYPE_MOVE_TO_PORT:
                return fromResource(R.drawable.notice_move_to_port);
            case TYPE_NO_SAILBOARDS:
                return fromResource(R.drawable.notice_no_sailboards);
            case TYPE_PROCEED_TO_RIGHT:
                return fromResource(R.drawable.notice_proceed_to_right);
            case TYPE_PROCEED_TO_LEFT:
                return fromResource(R.drawable.notice_proceed_to_left);
            case TYPE_NO_WATERSKIING:
                return fromResource(R.drawable.notice_no_waterskiing);
            case TYPE_ANCHORING_PERMITTED:
                return fromResource(R.drawable.notice_anchoring_permitted);
            case TYPE_NO_PASSING:
                return fromResource(R.drawable.notice_no_passing);
            case TYPE_BERTHING_MARKED_1:
                return fromResource(R.drawable.notice_berthing_marked_1);
            case TYPE_BERTHING_MARKED_2:
                return fromResource(R.drawable.notice_berthing_marked_2);
            case TYPE_BERTHING_MARKED_3:
                return fromResource(R.drawable.notice_berthing_marked_3);
            case TYPE_OVERHEAD_CABLE:
                return fromResource(R.drawable.notice_overhead_cable);
            case TYPE_WATERSKIING_PERMITTED:
                return fromResource(R.drawable.notice_waterskiing_permitted);
            case TYPE_BERTHING_UNMARKED_NON_PUSHING:
                return fromResource(R.drawable.notice_berthing_unmarked_non_pushing);
            case TYPE_NO_OVERTAKING:
                return fromResource(R.drawable.notice_no_overtaking);
            case TYPE_KEEP_TO_STARBOARD:
                return fromResource(R.drawable.notice_keep_to_starboard);
            case TYPE_KEEP_LOOKOUT:
                return fromResource(R.drawable.notice_keep_lookout);
            case TYPE_CROSS_TO_PORT:
                return fromResource(R.drawable.notice_cross_to_port);
            case TYPE_CROSS_TO_STARBOARD:
                return fromResource(R.drawable.notice_cross_to_starboard);
            case TYPE_BERTHING_PERMITTED:
                return fromResource(R.drawable.notice_berthing_permitted);
            case TYPE_NO_UNPOWERED_CRAFT:
                return fromResource(R.drawable.notice_no_unpowered_craft);
            case TYPE_NO_CONVOY_PASSING:
                return fromResource(R.drawable.notice_no_convoy_passing);
            case TYPE_MOTOR_CRAFT_PERMITTED:
                return fromResource(R.drawable.notice_motor_craft_permitted);
            case TYPE_BERTHING_MARKED_NON_PUSHING_1:
                return fromResource(R.drawable.notice_berthing_marked_non_pushing_1);
            case TYPE_BERTHING_MARKED_NON_PUSHING_2:
                return fromResource(R.drawable.notice_berthing_marked_non_pushing_2);
            case TYPE_BERTHING_MARKED_NON_PUSHING_3:
                return fromResource(R.drawable.notice_berthing_marked_non_pushing_3);
            case TYPE_SOUND_HORN:
                return fromResource(R.drawable.notice_sound_horn);
            case TYPE_GIVE_WAY_CROSSING:
                return fromResource(R.drawable.notice_give_way_crossing);
            case TYPE_STOP:
                return fromResource(R.drawable.notice_stop);
            case TYPE_WEIR:
                return fromResource(R.drawable.notice_weir);
            case TYPE_SPORT_CRAFT_PERMITTED:
                return fromResource(R.drawable.notice_sport_craft_permitted);
            case TYPE_FERRY_NON_INDEPENDENT:
                return fromResource(R.drawable.notice_ferry_non_independent);
            case TYPE_DRINKING_WATER:
                return fromResource(R.drawable.notice_drinking_water);
            case TYPE_TURNING_AREA:
                return fromResource(R.drawable.notice_turning_area);
            case TYPE_NO_MOTOR_CRAFT:
                return fromResource(R.drawable.notice_no_motor_craft);
            case TYPE_FERRY_INDEPENDENT:
                return fromResource(R.drawable.notice_ferry_independent);
            case TYPE_UNPOWERED_CRAFT_PERMITTED:
                return fromResource(R.drawable.notice_unpowered_craft_permitted);
            case TYPE_CLOSED_AREA:
                return fromResource(R.drawable.notice_closed_area);
            case TYPE_NOTICE_TO_MOORING:
                return fromResource(R.drawable.notice_no_mooring);
            case TYPE_VEHICLE_LOADING_BERTH:
                return fromResource(R.drawable.notice_vehicle_loading_berth);
            case TYPE_TELEPHONE:
                return fromResource(R.drawable.notice_telephone);
            case TYPE_ENTRY_PERMITTED:
                return fromResource(R.drawable.notice_entry_permitted);
            case TYPE_SAILING_CRAFT_PERMITTED:
                return fromResource(R.drawable.notice_sailing_craft_permitted);
            case TYPE_HIGH_SPEEDS_PERMITTED:
                return fromResource(R.drawable.notice_high_speeds_permitted);
            case TYPE_NAVIGATION_RESTRICTIONS:
                return fromResource(R.drawable.notice_navigation_restrictions);
            case TYPE_BERTHING_UNMARKED_PUSHING:
                return fromResource(R.drawable.notice_berthing_unmarked_pushing);
            case TYPE_NO_CONVOY_OVERTAKING:
                return fromResource(R.drawable.notice_no_convoy_overtaking);
            case TYPE_NO_SAILING_CRAFT:
                return fromResource(R.drawable.notice_no_sailing_craft);
            case TYPE_NO_HIGH_SPEEDS:
                return fromResource(R.drawable.notice_no_high_speeds);
            case TYPE_ONE_WAY:
                return fromResource(R.drawable.notice_one_way);
            case TYPE_NO_BERTHING:
                return fromResource(R.drawable.notice_no_berthing);
            case TYPE_NO_LAUNCHING_BEACHING:
                return fromResource(R.drawable.notice_no_launching_beaching);
            case TYPE_PROHIBITION_ENDS:
                return fromResource(R.drawable.notice_prohibition_ends);
            case TYPE_WATERBIKES_PERMITTED:
                return fromResource(R.drawable.notice_waterbikes_permitted);
            case TYPE_TWO_WAY:
                return fromResource(R.drawable.notice_two_way);
            case TYPE_GIVE_WAY_JUNCTION:
                return fromResource(R.drawable.notice_give_way_junction);
            case TYPE_SAILBOARDS_PERMITTED:
                return fromResource(R.drawable.notice_sailboards_permitted);
            case TYPE_KEEP_TO_PORT:
                return fromResource(R.drawable.notice_keep_to_port);
            case TYPE_NO_WASH:
                return fromResource(R.drawable.notice_no_wash);
            // Any key not listed, for example "buoy", lands here. isKnown relies on this null
            // return, so returning a fallback icon instead would make every key count as known.
            default:
                return null;
        }

    }

    /**
     * Uses only the icon switch, so a key counts as known exactly when getImageResource has a case
     * for it; getIdentifiersByType is not consulted. For example, type "weir" gives a descriptor
     * and true, while "buoy" falls to the default null and gives false.
     */
    boolean isKnown() {
        // Builds a descriptor just to compare it with null. It therefore shares getImageResource's
        // cost and throws the same NullPointerException when type is null.
        return getImageResource() != null;
    }

    // coordinates are given as "lat,lng"; fields stay unset if fewer than two parts
    SeaMark(String coordinates, String type, int rotation) {
        // The broad catch keeps bad input from escaping the constructor. The object is still
        // created and keeps whatever fields were assigned before the failure.
        try {
            // A null coordinates string throws NullPointerException here, which is caught below,
            // leaving every field at its default. split drops trailing empty parts, so "53.5,"
            // yields one part and fails the length check.
            String[] splittedCoordinate = coordinates.split(",");
            // More than two parts are accepted and the extras ignored: "53.5,10.0,7" gives lat
            // 53.5 and lng 10.0.
            if (splittedCoordinate.length > 1) {
                // Assigned before parsing. If "abc,10.0" fails on the latitude, the mark keeps its
                // type while lat, lng and rotation stay 0, and isKnown can still report true.
                this.type = type;
                // Float.parseFloat ignores surrounding whitespace, so "53.5, 10.0" parses; a
                // non-numeric part throws NumberFormatException, which is caught below. If only
                // the second part fails, lat keeps its parsed value and lng stays 0.
                this.lat = Float.parseFloat(splittedCoordinate[0]);
                this.lng = Float.parseFloat(splittedCoordinate[1]);
                // Set last, so it is stored only when both coordinates parsed.
                this.rotation = rotation;
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

}
