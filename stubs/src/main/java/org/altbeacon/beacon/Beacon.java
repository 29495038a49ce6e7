// Stand-in for AltBeacon Beacon (Bluetooth side): a beacon with three identifiers.
package org.altbeacon.beacon;

public class Beacon {

    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    private Beacon(Identifier id1, Identifier id2, Identifier id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    // No signal strength is simulated, so the distance is unknown (-1).
    public double getDistance() {
        return -1;
    }

    public static class Builder {

        private Identifier id1;
        private Identifier id2;
        private Identifier id3;

        public Builder setId1(String id1) {
            this.id1 = Identifier.parse(id1);
            return this;
        }

        public Builder setId2(String id2) {
            this.id2 = Identifier.parse(id2);
            return this;
        }

        public Builder setId3(String id3) {
            this.id3 = Identifier.parse(id3);
            return this;
        }

        public Beacon build() {
            return new Beacon(id1, id2, id3);
        }
    }
}
