package app.backup;

/**
 * A page of type 2 that carries five more value holders besides the three it inherits.
 */
public class SyncItem extends Page {
    public ValueHolder firstRange;
    public ValueHolder secondRange;
    public ValueHolder thirdRange;
    public ValueHolder fourthRange;
    public ValueHolder fifthRange;

    /**
     * Copies the held values, not the holders, so each item keeps its own holder objects. Every
     * holder on both items must be non-null.
     */
    public void copyFrom(SyncItem value) {
        primaryValue.value = value.primaryValue.value;
        secondaryValue.value = value.secondaryValue.value;
        tertiaryValue.value = value.tertiaryValue.value;
        firstRange.value = value.firstRange.value;
        secondRange.value = value.secondRange.value;
        thirdRange.value = value.thirdRange.value;
        fourthRange.value = value.fourthRange.value;
        fifthRange.value = value.fifthRange.value;
    }

    public SyncItem() {
        // Type 2 is the type that the item click handler opens as a record.
        type = 2L;
        firstRange = new ValueHolder();
        secondRange = new ValueHolder();
        thirdRange = new ValueHolder();
        fourthRange = new ValueHolder();
        fifthRange = new ValueHolder();
    }
}
