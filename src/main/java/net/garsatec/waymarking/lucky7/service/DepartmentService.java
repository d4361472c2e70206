package net.garsatec.waymarking.lucky7.service;

/**
 * Department names and colors are parallel arrays. A department's array position is its index and
 * also selects its color, so a new department needs a color at the same position.
 */
public class DepartmentService {

    // Department Map for String <-> Integer Transformation
    //  0 - unknown - index back to String for default
    private static final String[] departments = {
            "- unknown -", "Animals", "Buildings", "Business", "Culture", "Entertainment", "History",
            "Measurement Standards", "Monuments", "Nature", "Oddities", "Recreation", "Signs", "Structures",
            "Technology", "Waymarking Multifarious"
    };

    /**
     * Translation of an index to the Department String
     * @param index of the Department
     * @return name of the Department
     */
    public static String getDepartmentForNumber(final int index) {
        // Out-of-range indexes fall back to "- unknown -".
        if (index >= 0 && index < departments.length)
            return departments[index];
        else
            return departments[0];
    }

    /**
     * Translation of a Department Name to the Index position
     * @param theDepartment to get the index for
     * @return index in the array
     */
    public static Integer getDepartmentIndexForDepartment(final String theDepartment) {
        int index = 0;
        for (String department : departments) {
            // The match is exact and case-sensitive. A null name throws NullPointerException.
            if (theDepartment.equals(department))
                break;
            index++;
        }
        // The loop ends with index equal to departments.length when no name matched.
        if (index >= departments.length)
            return 0;
        else
            return index;
    }

    //Color per department index
    private static final String[] colors = {
            "000000","7f0000","ff0000","007f00","00ff00","00007f",
            "0000ff","7f7f00","ff7f00","7f007f","ff007f",
            "6797ab","00ffff","7f7fff","0cc43f","ff7f7f"
    };

    public static String getColorForDepartment(final int index) {
        // The bound is checked against departments, so colors must have at least as many entries.
        if (index >= 0 && index < departments.length)
            return colors[index];
        else
            return colors[0];
    }

}
