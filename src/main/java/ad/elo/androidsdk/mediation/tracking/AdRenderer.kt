package ad.elo.androidsdk.mediation.tracking

/** Marks an object that draws an ad in place of the SDK's own views. */
public interface AdRenderer
