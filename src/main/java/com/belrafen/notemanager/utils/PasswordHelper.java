/*
 * Stores and checks a password as a salted PBKDF2-HMAC-SHA1 hash kept through AppSettings.
 * savePassword draws a fresh 16-byte salt, derives the hash and hands hash and salt to
 * AppSettings. verifyPassword loads both back, derives a hash from the candidate with the stored
 * salt, and compares the bytes. A successful save or match sets the same three static AppSettings
 * flags. Algorithm or key-spec exceptions are printed and swallowed, so verifyPassword then
 * returns false and savePassword stores nothing.
 */
package com.belrafen.notemanager.utils;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHelper {

    public static boolean verifyPassword(Context context, String password) {
        byte[] salt = null;
        boolean result = false;

        try {
            salt = AppSettings.loadPasswordSalt(context);
            byte[] storedPassword = AppSettings.loadPasswordHash(context);
            byte[] hashedPassword = hashPassword(password, salt);
            // Arrays.equals compares length and every byte, so any change to the salt, iteration
            // count or key length makes an earlier stored hash fail.
            result = Arrays.equals(storedPassword, hashedPassword);

            if(result) {
                AppSettings.privateFilterEnabled = true;

                AppSettings.dbWasEmpty = true;
                AppSettings.initialized = true;
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static byte[] generateSalt() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        random.nextBytes(salt);

        return salt;
    }

    private static byte[] hashPassword(String passwordToHash, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] password = passwordToHash.toCharArray();

        // Iteration count; hashes already saved were made with this value and only match while it
        // is unchanged.
        int count = 20000;



        // 160 bits gives a 20-byte key, the output size of HMAC-SHA1.
        int keyLength = 160;

        PBEKeySpec spec = new PBEKeySpec(password, salt, count, keyLength);


        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        return factory.generateSecret(spec).getEncoded();
    }

    public static void savePassword(Context context, String password) {
        byte[] salt = null;



        try {
            // A new salt on each save, so saving the same password twice stores different hashes.
            salt = generateSalt();


            byte[] passwordHash = hashPassword(password, salt);
            AppSettings.savePassword(context, passwordHash, salt);

            AppSettings.privateFilterEnabled = true;

            AppSettings.dbWasEmpty = true;

            AppSettings.initialized = true;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }


    }
}
