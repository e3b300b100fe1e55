package cool.wel.beaconcontrol;

public final class R {
    private R() {}
}
