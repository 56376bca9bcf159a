package com.talvitec.model.system;

import java.util.Arrays;

/**
 * A state of a system: the location name of each process and the value of each variable, in the
 * order of the system's processes and variable names.
 */
public class SystemState {
    private final String[] locations;
    private final int[] values;

    /**
     * The arrays are kept as given. They must not change afterwards, since equals and hashCode
     * read them.
     */
    public SystemState(String[] locations, int[] values) {
        this.locations = locations;
        this.values = values;
    }

    public String getLocation(int process) {
        return locations[process];
    }

    public int getValue(int variable) {
        return values[variable];
    }

    @Override
    public boolean equals(Object o) {
        // Compares element by element, in process and variable order.
        return o instanceof SystemState && Arrays.equals(locations, ((SystemState) o).locations)
            && Arrays.equals(values, ((SystemState) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(locations) * 31 + Arrays.hashCode(values);
    }
}
