package br.com.talrezo.pgweblib.entidades;

import java.util.Arrays;

/**
 * This class provides access to easily create the parameterization to run a
 * key test through the
 * {@link br.com.talrezo.pgweblib.PGWebLib#testKey(br.com.talrezo.pgweblib.PGWebLib.TestKeyListener)}
 * <p>
 * This class provides a fast and easy way to create the required
 * parameterization, providing different methods to build it from the key types
 * and indexes needed / not needed to test. See {@link KeyType}.
 */
@Deprecated
public class TestKeyInput {

    /**
     * Key types available for testing
     *
     */
    public enum KeyType {

        /**
         * DUKPT 3DES key for PIN
         */
        DUKPT_PIN_3DES(0, 1 << 0),

        /**
         * Master Key 3DES key for PIN
         */
        MK_PIN_3DES(1, 1 << 1),

        /**
         * DUKPT 3DES key for message (Data)
         */
        DUKPT_DATA_3DES(2, 1 << 3),

        /**
         * Master Key 3DES key for message (Data)
         */
        MK_DATA_3DES(3, 1 << 4);

        /** key type index, used to access keys arrays.*/
        private final int index;

        /** value to define a type of key to test. See {@link TestKeyInput#ignoreKeyTestByType(KeyType)}*/
        private final int value;

        /**
         * index picks the keymap row, 0 to 3. value is a bit flag; the flags are 1, 2, 8 and 16,
         * with 4 unused.
         */
        KeyType(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    /** Maximum allowed index for testing keys. */
    public static final int MAX_KEY_INDEX = 26;

    /** initial value of the receipt configuration */
    private static final int DEFAULT_RCPT_CONFIG = 0;

    /** key index map collection, used to define the indexes to be ignored in the tests for each key type. */
    private char[][] keymap;

    /** test type parameter, see content sum of {@link KeyType#value}*/
    private int testKeyType;

    /** config of options for the receipt.*/
    private int receiptConfig;


    /**
     * Starts with every key type and every index enabled. Each false flag adds to receiptConfig.
     */
    public TestKeyInput(boolean printAcquirerName, boolean printHeader) {

        // Must be set before any ignore call, since checkIfKeyTypeIsValid compares against this
        // sum.
        this.testKeyType = testKeySum();
        this.receiptConfig = DEFAULT_RCPT_CONFIG;
        this.keymap = keymapCreator();

        configurePrintAcquirerName(printAcquirerName);
        configurePrintHeader(printHeader);
    }


    /**
     * Sum of the total value of all test key types, to test all keys by default.
     *
     * @return sum of testable key types.
     */
    private static int testKeySum() {

        // With the four types: 1 + 2 + 8 + 16 = 27.
        int sum = 0;

        for (KeyType type : KeyType.values()) {
            sum += type.value;
        }

        return sum;
    }

    /**
     * Key index map collection
     *
     * @return 2 dimensions matrix: 1 row for key type and column 27 length for index of each key,
     * starting at 1 to ignore index[0] see {@link #MAX_KEY_INDEX}
     */
    private static char[][] keymapCreator() {

        // Four rows of 27 chars. Column 0 is never written, because indexes are limited to 1
        // through 26.
        char[][] keymap = new char[KeyType.values().length][MAX_KEY_INDEX + 1];

        for (int i = 0; i < keymap.length; i++) {
            Arrays.fill(keymap[i], '0');
        }

        return keymap;
    }

    /**
     * Check that the key type is still in the current test key type sum.
     *
     * @param key key type to ignored
     * @throws IllegalArgumentException if is a invalid call.
     */
    private void checkIfKeyTypeIsValid(KeyType key) {

        // Rejects a flag no longer in the remaining sum. For example, ignoring MK_DATA_3DES (16)
        // after the sum has dropped to 11, or any type a second time, throws.
        if ((key.value & this.testKeyType) == 0) {
            throw new IllegalArgumentException(
                    String.format("Chamada invalida a esta fun\u00e7\u00e3o! [%d,%d]", key.value, this.testKeyType));
        }
    }

    /**
     * Check that a key index is within the range 1 to {@link #MAX_KEY_INDEX}.
     *
     * @param keyIndex the index of one key to test, of some type see {@link KeyType}
     * @throws IllegalArgumentException if is a invalid call
     */
    private void checkIfKeyIndexIsValid(int keyIndex) {

        if (keyIndex < 1 || keyIndex > MAX_KEY_INDEX) {
            throw new IllegalArgumentException(
                    String.format("Indice de chave invalido! [%d,%d]", keyIndex, MAX_KEY_INDEX));
        }
    }

    /**
     * Add the print configuration header in the test receipt.
     * <p>
     * If false, the receipt will be displayed only with the results, otherwise,
     * will be displayed the header and the results.
     */
    private void configurePrintHeader(boolean displayHeader) {

        if (!displayHeader) {
            // Adds 2 for "no header".
            receiptConfig += 2;
        }
    }

    /**
     * Add the print configuration in the test receipt.
     * <p>
     * If false, the receipt will be displayed without the values, otherwise,
     * will be displayed with the values.
     */
    private void configurePrintAcquirerName(boolean printAcquirer) {

        if (!printAcquirer) {
            // Adds 1 for "no acquirer name"; with both flags false, receiptConfig ends at 3.
            receiptConfig++;
        }
    }

    /**
     * Ignore completely in the tests, the keys within of a type passed by
     * parameter.
     *
     * @param keyType the type of key to ignore see {@link KeyType}.
     * @return this object, to continue the parameterization chain.
     */
    public TestKeyInput ignoreKeyTestByType(KeyType keyType) {

        checkIfKeyTypeIsValid(keyType);

        // For example, ignoring DUKPT_PIN_3DES turns 27 into 26.
        this.testKeyType -= keyType.value;

        return this;
    }

    /**
     * Ignore a specific key index, in the tests, this index must be of a key
     * type.
     *
     * @param keyType  of key associated see {@link KeyType}.
     * @param keyIndex to ignore do not test.
     * @return this object, to continue the parameterization chain.
     */
    public TestKeyInput ignoreKeyTestByIndex(KeyType keyType, int keyIndex) {

        checkIfKeyIndexIsValid(keyIndex);

        // Stores char code 9, a tab, not the digit '9'. Ignoring index 5 of MK_PIN_3DES puts a tab
        // at position 5 of row 1.
        this.keymap[keyType.index][keyIndex] = 9;

        return this;
    }

    /**
     * Number that identify the key types to test configured.
     *
     * @return number encoded from purpose of the keys configured for the test, each number represent one key  and can be added one to one.
     */
    public int getTestKeyType() {

        return this.testKeyType;
    }

    /**
     * Gets the receipt options
     */
    public int getReceiptConfig() {
        return this.receiptConfig;
    }

    /**
     * Key index map of a specific type key.
     *
     * @param keyType
     * @return sequence of {@code '0'} characters, with a tab character at each ignored index.
     */
    public String getKeyMap(KeyType keyType) {

        // Returns all 27 chars, including the unused position 0.
        return new String(keymap[keyType.index]);
    }
}
