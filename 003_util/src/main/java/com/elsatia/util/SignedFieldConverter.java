package com.elsatia.util;

import java.math.BigInteger;

 /**
  * Converts signed numeric fields to regular ASCII numbers.
  *
  */
 public class SignedFieldConverter {

     /**
      * Converts a signed numeric field to regular number.
      * 
      * @param signedField
      * @return Null if signedField is null, otherwise a String representation of the converted number. If the input
      *         signedField is not a signed field then the input is returned.
      */
     public static String convertFromSignedField(String signedField) {
         // Null comes back as null. An empty string is not caught here, and the substring calls
         // below then throw StringIndexOutOfBoundsException.
         if (signedField == null) {
             return null;
         }
         // Everything but the last character is read as digits. The last character carries both
         // the final digit and the sign.
         String field = signedField.substring(0, signedField.length() - 1);
         String sign = signedField.substring(signedField.length() - 1);
         // '{' and 'A' to 'I' stand for a positive number ending in 0 to 9, and '}' and 'J' to 'R'
         // for a negative one. For example, "12C" becomes "123" and "12L" becomes "-123".
         if (sign.equals("{")) {
             return buildConvertedInteger(field, "0", true);
         } else if (sign.equals("A")) {
             return buildConvertedInteger(field, "1", true);
         } else if (sign.equals("B")) {
             return buildConvertedInteger(field, "2", true);
         } else if (sign.equals("C")) {
             return buildConvertedInteger(field, "3", true);
         } else if (sign.equals("D")) {
             return buildConvertedInteger(field, "4", true);
         } else if (sign.equals("E")) {
             return buildConvertedInteger(field, "5", true);
         } else if (sign.equals("F")) {
             return buildConvertedInteger(field, "6", true);
         } else if (sign.equals("G")) {
             return buildConvertedInteger(field, "7", true);
         } else if (sign.equals("H")) {
             return buildConvertedInteger(field, "8", true);
         } else if (sign.equals("I")) {
             return buildConvertedInteger(field, "9", true);
         } else if (sign.equals("}")) {
             return buildConvertedInteger(field, "0", false);
         } else if (sign.equals("J")) {
             return buildConvertedInteger(field, "1", false);
         } else if (sign.equals("K")) {
             return buildConvertedInteger(field, "2", false);
         } else if (sign.equals("L")) {
             return buildConvertedInteger(field, "3", false);
         } else if (sign.equals("M")) {
             return buildConvertedInteger(field, "4", false);
         } else if (sign.equals("N")) {
             return buildConvertedInteger(field, "5", false);
         } else if (sign.equals("O")) {
             return buildConvertedInteger(field, "6", false);
         } else if (sign.equals("P")) {
             return buildConvertedInteger(field, "7", false);
         } else if (sign.equals("Q")) {
             return buildConvertedInteger(field, "8", false);
         } else if (sign.equals("R")) {
             return buildConvertedInteger(field, "9", false);
         } else {
             // Any other last character, including a plain digit, marks the field as not signed,
             // and it is returned unchanged: "123" stays "123".
             return signedField;
         }
     }

     /**
      * Builds the converted integer.
      * 
      * @param field the digits preceding the sign character
      * @param convertedSign the digit the sign character stands for
      * @param isPositive whether the resulting number is positive
      * @return the converted number
      */
     protected static String buildConvertedInteger(String field, String convertedSign, boolean isPositive) {
         // BigInteger has no size limit, so long fields don't overflow, and leading zeros drop
         // out: "0012C" gives "123". A field with non-digit characters throws
         // NumberFormatException.
         BigInteger number = new BigInteger(field + convertedSign);
         String result = null;
         if (isPositive) {
             result = number.toString();
         } else {
             result = "-" + number.toString();
         }
         return result;
     }
     
     /**
      * Converts a string into a signed number for mainframes
      * @param ascii The number to be converted
      * @param length Length of the resulting string (i.e. will be padded with zeros)
      * @return An ASCII representation of the number in the signed form the mainframes expect
      */
     public static String convertToSignedField(String ascii, int length) {
         // Decimal points are removed, so the decimal position is only implied: "12.34" is encoded
         // as if it were "1234".
         ascii = ascii.replaceAll("\\.", "");
         // The parsed value only picks the sign branch; it has no size limit. Empty strings and
         // other text throw NumberFormatException.
         BigInteger baseNum = new BigInteger(ascii);
         // Zero counts as positive, so "0" becomes "{".
         if(baseNum.signum() >= 0){
             if(ascii.endsWith("0")){
                 // The last digit is replaced by its sign character: "123" becomes "12C".
                 ascii = ascii.substring(0, ascii.length()-1) + "{";
             }else if(ascii.endsWith("1")){
                 ascii = ascii.substring(0, ascii.length()-1) + "A";
             }else if(ascii.endsWith("2")){
                 ascii = ascii.substring(0, ascii.length()-1) + "B";
             }else if(ascii.endsWith("3")){
                 ascii = ascii.substring(0, ascii.length()-1) + "C";
             }else if(ascii.endsWith("4")){
                 ascii = ascii.substring(0, ascii.length()-1) + "D";
             }else if(ascii.endsWith("5")){
                 ascii = ascii.substring(0, ascii.length()-1) + "E";
             }else if(ascii.endsWith("6")){
                 ascii = ascii.substring(0, ascii.length()-1) + "F";
             }else if(ascii.endsWith("7")){
                 ascii = ascii.substring(0, ascii.length()-1) + "G";
             }else if(ascii.endsWith("8")){
                 ascii = ascii.substring(0, ascii.length()-1) + "H";
             }else if(ascii.endsWith("9")){
                 ascii = ascii.substring(0, ascii.length()-1) + "I";
             }
         }else{
             // Starting at index 1 drops the leading minus, since the sign character now carries
             // it: "-123" becomes "12L".
             if(ascii.endsWith("0")){
                 ascii = ascii.substring(1, ascii.length()-1) + "}";
             }else if(ascii.endsWith("1")){
                 ascii = ascii.substring(1, ascii.length()-1) + "J";
             }else if(ascii.endsWith("2")){
                 ascii = ascii.substring(1, ascii.length()-1) + "K";
             }else if(ascii.endsWith("3")){
                 ascii = ascii.substring(1, ascii.length()-1) + "L";
             }else if(ascii.endsWith("4")){
                 ascii = ascii.substring(1, ascii.length()-1) + "M";
             }else if(ascii.endsWith("5")){
                 ascii = ascii.substring(1, ascii.length()-1) + "N";
             }else if(ascii.endsWith("6")){
                 ascii = ascii.substring(1, ascii.length()-1) + "O";
             }else if(ascii.endsWith("7")){
                 ascii = ascii.substring(1, ascii.length()-1) + "P";
             }else if(ascii.endsWith("8")){
                 ascii = ascii.substring(1, ascii.length()-1) + "Q";
             }else if(ascii.endsWith("9")){
                 ascii = ascii.substring(1, ascii.length()-1) + "R";
             }
         }
         
         // Pads on the left with zeros up to length, and longer results are never cut. With length
         // 5, "12C" gives "0012C"; with length 2 it stays "12C".
         while(ascii.length() < length){
             ascii = "0" + ascii;
         }
         return ascii;
     }
     
     /**
      * Converts a string into a signed number for mainframes
      * @param ascii The number to be converted
      * @return An ASCII representation of the number in the signed form the mainframes expect
      */
     public static String convertToSignedField(String ascii) {
         // A length of 0 means no padding.
         return SignedFieldConverter.convertToSignedField(ascii, 0);
     }

}
