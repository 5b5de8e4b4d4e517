/*
 * Supplies two kinds of constants that other code reads statically: int arrays of attribute
 * resource ids, and int positions meant to pick one entry out of such an array. Nothing here links
 * a position to its array; a caller writes array[position] and gets ArrayIndexOutOfBoundsException
 * when the position is not below that array's length. Equal positions under different names, and
 * equal ids at different positions in different arrays, are common, so a position only means
 * something against the array it was written for. Each array field is final, yet its elements can
 * still be assigned, and every reader shares that one array object.
 */
package app.resources;

// Attribute resource id arrays and the indices of their entries.
public final class ResourceIds {
  /**
   * Each position is a static final int with a constant initializer, so the Java compiler copies
   * its value into every class that reads it; after a value changes here, those classes keep the
   * old number until they are recompiled.
   */
  public static final int resIdA0 = 5;
  public static final int resIdA2 = 6;
  public static final int resIdA4 = 22;
  /**
   * Many names hold the same value (resIdA6, resIdB3, resIdC6, resIdE3 and resIdF are all 0), so
   * matching values say nothing about whether two names point into the same array.
   */
  public static final int resIdA6 = 0;
  /**
   * A position of 50 needs an array of at least 51 entries; only attrIdsUpperD, attrIdsX1,
   * attrIdsY1, attrIdsUpperA1, attrIdsF2 and attrIdsUpperB6 below are that long.
   */
  public static final int resIdA7 = 50;
  public static final int resIdB0 = 6;
  public static final int resIdB2 = 7;
  public static final int resIdB3 = 0;
  public static final int resIdB4 = 23;
  public static final int resIdB7 = 51;
  public static final int resIdC0 = 7;
  public static final int resIdC2 = 8;
  public static final int resIdC3 = 1;
  public static final int resIdC4 = 24;
  public static final int resIdC6 = 0;
  public static final int resIdC7 = 52;
  public static final int resIdD0 = 8;
  public static final int resIdD2 = 9;
  public static final int resIdD4 = 25;
  public static final int resIdD6 = 1;
  public static final int resIdD7 = 53;
  public static final int resIdE0 = 9;
  public static final int resIdE2 = 10;
  public static final int resIdE3 = 0;
  public static final int resIdE4 = 26;
  public static final int resIdE6 = 2;
  public static final int resIdE7 = 54;
  /**
   * resIdF through resIdQ hold 0 to 11 in alphabetical order with no gap, so an array read with
   * all of them needs at least 12 entries.
   */
  public static final int resIdF = 0;
  public static final int resIdF0 = 10;
  public static final int resIdF2 = 11;
  public static final int resIdF3 = 1;
  public static final int resIdF4 = 27;
  public static final int resIdF6 = 3;
  public static final int resIdF7 = 55;
  public static final int resIdG = 1;
  public static final int resIdG0 = 11;
  public static final int resIdG2 = 12;
  public static final int resIdG4 = 30;
  public static final int resIdG6 = 4;
  public static final int resIdG7 = 56;
  public static final int resIdH = 2;
  public static final int resIdH0 = 12;
  public static final int resIdH2 = 13;
  public static final int resIdH4 = 31;
  /**
   * The suffix 5 is not one numbering: resIdH5, resIdL5, resIdb5 and resIdp5 each start again at
   * 0, and resIdL5 to resIdZ5 run from 0 to 14.
   */
  public static final int resIdH5 = 0;
  public static final int resIdH6 = 5;
  /**
   * resIdG7 is 56 and resIdH7 is 59; no constant in this file holds 57 or 58, so a position cannot
   * be worked out from a letter's place in the alphabet.
   */
  public static final int resIdH7 = 59;
  public static final int resIdI = 3;
  public static final int resIdI0 = 13;
  public static final int resIdI1 = 0;
  public static final int resIdI2 = 14;
  public static final int resIdI3 = 0;
  public static final int resIdI4 = 32;
  public static final int resIdI5 = 1;
  public static final int resIdI6 = 6;
  public static final int resIdI7 = 60;
  public static final int resIdJ = 4;
  public static final int resIdJ0 = 14;
  public static final int resIdJ1 = 1;
  public static final int resIdJ2 = 15;
  public static final int resIdJ3 = 1;
  public static final int resIdJ4 = 33;
  public static final int resIdJ5 = 2;
  public static final int resIdJ6 = 7;
  public static final int resIdJ7 = 61;
  public static final int resIdK = 5;
  public static final int resIdK0 = 15;
  public static final int resIdK2 = 16;
  public static final int resIdK3 = 2;
  public static final int resIdK4 = 34;
  public static final int resIdK6 = 8;
  public static final int resIdK7 = 62;
  public static final int resIdL = 6;
  public static final int resIdL0 = 16;
  /**
   * resIdK2 is 16 and resIdL2 is 19, so 17 and 18 are skipped in this run as well.
   */
  public static final int resIdL2 = 19;
  public static final int resIdL5 = 0;
  public static final int resIdL6 = 9;
  public static final int resIdL7 = 63;
  public static final int resIdM = 7;
  public static final int resIdM0 = 17;
  public static final int resIdM1 = 0;
  public static final int resIdM2 = 20;
  public static final int resIdM3 = 0;
  public static final int resIdM5 = 1;
  public static final int resIdM6 = 10;
  public static final int resIdM7 = 64;
  public static final int resIdN = 8;
  public static final int resIdN0 = 18;
  public static final int resIdN2 = 21;
  public static final int resIdN3 = 1;
  public static final int resIdN5 = 2;
  public static final int resIdN6 = 11;
  public static final int resIdN7 = 65;
  public static final int resIdO = 9;
  public static final int resIdO0 = 19;
  public static final int resIdO3 = 2;
  public static final int resIdO5 = 3;
  public static final int resIdO6 = 12;
  public static final int resIdO7 = 66;
  public static final int resIdP = 10;
  public static final int resIdP0 = 20;
  public static final int resIdP2 = 0;
  public static final int resIdP5 = 4;
  public static final int resIdP6 = 13;
  public static final int resIdQ = 11;
  public static final int resIdQ0 = 21;
  public static final int resIdQ2 = 1;
  public static final int resIdQ5 = 5;
  public static final int resIdQ6 = 14;
  /**
   * resIdQ7, resIdR7 and resIdS7 hold 0, 1 and 2, far from resIdA7 to resIdO7 (50 to 66); a shared
   * suffix does not mean a shared numbering.
   */
  public static final int resIdQ7 = 0;
  public static final int resIdR0 = 22;
  public static final int resIdR1 = 0;
  public static final int resIdR2 = 2;
  public static final int resIdR4 = 0;
  public static final int resIdR5 = 6;
  public static final int resIdR6 = 15;
  public static final int resIdR7 = 1;
  public static final int resIdS0 = 23;
  public static final int resIdS1 = 1;
  public static final int resIdS5 = 7;
  public static final int resIdS6 = 16;
  public static final int resIdS7 = 2;
  public static final int resIdT0 = 24;
  public static final int resIdT1 = 2;
  public static final int resIdT2 = 1;
  public static final int resIdT5 = 8;
  public static final int resIdT6 = 17;
  public static final int resIdU0 = 25;
  public static final int resIdU2 = 2;
  public static final int resIdU5 = 9;
  public static final int resIdU6 = 18;
  /**
   * resIdV to resIdZ hold 0 to 4, another run that starts again at 0.
   */
  public static final int resIdV = 0;
  public static final int resIdV0 = 26;
  public static final int resIdV2 = 3;
  public static final int resIdV5 = 10;
  public static final int resIdV6 = 19;
  public static final int resIdW = 1;
  public static final int resIdW0 = 27;
  public static final int resIdW2 = 4;
  public static final int resIdW4 = 0;
  public static final int resIdW5 = 11;
  public static final int resIdW6 = 20;
  public static final int resIdX = 2;
  public static final int resIdX0 = 28;
  public static final int resIdX2 = 6;
  public static final int resIdX5 = 12;
  public static final int resIdX6 = 21;
  public static final int resIdY = 3;
  public static final int resIdY0 = 29;
  public static final int resIdY2 = 7;
  public static final int resIdY4 = 0;
  public static final int resIdY5 = 13;
  public static final int resIdY6 = 22;
  public static final int resIdZ = 4;
  public static final int resIdZ0 = 30;
  public static final int resIdZ2 = 8;
  public static final int resIdZ5 = 14;
  public static final int resIdZ6 = 23;
  public static final int resIda0 = 5;
  /**
   * resIda1 to resIdj1 run from 31 to 41 but skip 38: resIdg1 is 37 and resIdh1 is 39.
   */
  public static final int resIda1 = 31;
  public static final int resIda3 = 9;
  public static final int resIda6 = 15;
  public static final int resIda7 = 24;
  public static final int resIdb0 = 6;
  public static final int resIdb1 = 32;
  public static final int resIdb5 = 0;
  public static final int resIdb6 = 16;
  public static final int resIdb7 = 25;
  public static final int resIdc0 = 7;
  public static final int resIdc1 = 33;
  public static final int resIdc3 = 0;
  public static final int resIdc5 = 1;
  public static final int resIdc6 = 17;
  public static final int resIdc7 = 26;
  public static final int resIdd0 = 8;
  public static final int resIdd1 = 34;
  public static final int resIdd3 = 1;
  public static final int resIdd5 = 2;
  public static final int resIdd6 = 18;
  public static final int resIdd7 = 27;
  public static final int resIde0 = 9;
  public static final int resIde1 = 35;
  public static final int resIde3 = 2;
  public static final int resIde4 = 0;
  public static final int resIde5 = 3;
  public static final int resIde6 = 19;
  public static final int resIde7 = 28;
  public static final int resIdf0 = 10;
  public static final int resIdf1 = 36;
  public static final int resIdf3 = 3;
  public static final int resIdf4 = 1;
  public static final int resIdf5 = 4;
  public static final int resIdf6 = 20;
  public static final int resIdf7 = 29;
  public static final int resIdg0 = 11;
  public static final int resIdg1 = 37;
  public static final int resIdg3 = 4;
  public static final int resIdg4 = 2;
  public static final int resIdg5 = 5;
  public static final int resIdg6 = 21;
  public static final int resIdg7 = 30;
  public static final int resIdh0 = 12;
  public static final int resIdh1 = 39;
  public static final int resIdh3 = 5;
  public static final int resIdh4 = 3;
  public static final int resIdh5 = 6;
  public static final int resIdh6 = 22;
  public static final int resIdh7 = 31;
  public static final int resIdi0 = 13;
  public static final int resIdi1 = 40;
  public static final int resIdi3 = 6;
  public static final int resIdi4 = 4;
  public static final int resIdi5 = 7;
  public static final int resIdi6 = 23;
  public static final int resIdi7 = 32;
  public static final int resIdj0 = 14;
  public static final int resIdj1 = 41;
  public static final int resIdj3 = 7;
  public static final int resIdj4 = 5;
  public static final int resIdj5 = 8;
  public static final int resIdj6 = 24;
  public static final int resIdj7 = 33;
  public static final int resIdk0 = 15;
  public static final int resIdk3 = 8;
  public static final int resIdk4 = 6;
  public static final int resIdk5 = 9;
  public static final int resIdk6 = 25;
  public static final int resIdk7 = 34;
  /**
   * resIdl to resIds hold 0 to 7, one more run starting at 0.
   */
  public static final int resIdl = 0;
  public static final int resIdl0 = 16;
  public static final int resIdl3 = 9;
  public static final int resIdl4 = 7;
  public static final int resIdl7 = 35;
  public static final int resIdm = 1;
  public static final int resIdm0 = 17;
  public static final int resIdm4 = 8;
  public static final int resIdm6 = 0;
  public static final int resIdm7 = 36;
  public static final int resIdn = 2;
  public static final int resIdn0 = 18;
  public static final int resIdn1 = 0;
  public static final int resIdn2 = 0;
  public static final int resIdn4 = 9;
  public static final int resIdn6 = 1;
  public static final int resIdn7 = 37;
  public static final int resIdo = 3;
  public static final int resIdo0 = 19;
  public static final int resIdo1 = 1;
  public static final int resIdo2 = 1;
  public static final int resIdo3 = 0;
  public static final int resIdo4 = 10;
  public static final int resIdo6 = 2;
  public static final int resIdo7 = 38;
  public static final int resIdp = 4;
  public static final int resIdp0 = 20;
  public static final int resIdp2 = 2;
  public static final int resIdp3 = 1;
  public static final int resIdp4 = 11;
  public static final int resIdp5 = 0;
  public static final int resIdp6 = 3;
  public static final int resIdp7 = 39;
  public static final int resIdq = 5;
  public static final int resIdq1 = 0;
  public static final int resIdq2 = 3;
  public static final int resIdq3 = 2;
  public static final int resIdq4 = 12;
  public static final int resIdq5 = 1;
  public static final int resIdq6 = 4;
  public static final int resIdq7 = 40;
  public static final int resIdr = 6;
  public static final int resIdr1 = 1;
  public static final int resIdr2 = 4;
  public static final int resIdr3 = 3;
  public static final int resIdr4 = 13;
  public static final int resIdr5 = 2;
  public static final int resIdr6 = 5;
  public static final int resIdr7 = 41;
  public static final int resIds = 7;
  public static final int resIds1 = 2;
  public static final int resIds2 = 5;
  public static final int resIds3 = 4;
  public static final int resIds4 = 14;
  public static final int resIds5 = 3;
  public static final int resIds6 = 6;
  public static final int resIds7 = 42;
  public static final int resIdt3 = 6;
  public static final int resIdt4 = 15;
  public static final int resIdt5 = 4;
  public static final int resIdt6 = 7;
  public static final int resIdt7 = 43;
  public static final int resIdu2 = 0;
  public static final int resIdu3 = 7;
  public static final int resIdu4 = 16;
  public static final int resIdu5 = 5;
  public static final int resIdu6 = 8;
  public static final int resIdu7 = 44;
  /**
   * resIdv and resIdv0 both hold 0, as resIdw and resIdw0 both hold 1 and resIdx and resIdx0 both
   * hold 2; dropping the trailing digit still gives a valid name with the same value, so such a
   * slip does not show.
   */
  public static final int resIdv = 0;
  public static final int resIdv0 = 0;
  public static final int resIdv2 = 1;
  public static final int resIdv3 = 8;
  public static final int resIdv4 = 17;
  public static final int resIdv5 = 6;
  public static final int resIdv6 = 9;
  public static final int resIdv7 = 45;
  public static final int resIdw = 1;
  public static final int resIdw0 = 1;
  public static final int resIdw2 = 2;
  public static final int resIdw3 = 9;
  public static final int resIdw4 = 18;
  public static final int resIdw5 = 7;
  public static final int resIdw6 = 10;
  public static final int resIdw7 = 46;
  public static final int resIdx = 2;
  public static final int resIdx0 = 2;
  public static final int resIdx2 = 3;
  public static final int resIdx3 = 10;
  public static final int resIdx4 = 19;
  public static final int resIdx5 = 8;
  /**
   * resIdw6 is 10, resIdx6 is 12 and resIdy6 is 14, so 11 and 13 have no name in this run.
   */
  public static final int resIdx6 = 12;
  public static final int resIdx7 = 47;
  public static final int resIdy0 = 3;
  public static final int resIdy2 = 4;
  public static final int resIdy4 = 20;
  public static final int resIdy5 = 9;
  public static final int resIdy6 = 14;
  public static final int resIdy7 = 48;
  public static final int resIdz0 = 4;
  public static final int resIdz2 = 5;
  public static final int resIdz4 = 21;
  /**
   * resIda7 to resIdz7 cover 24 to 49, and resIdA7 (50) continues that count even though uppercase
   * names come earlier in the file; order of declaration does not follow value.
   */
  public static final int resIdz7 = 49;
  /**
   * 29 entries, so valid positions are 0 to 28. Its id at position 13 sits at position 3 of
   * attrIdsE, so a position from one array cannot be reused on the other even where their contents
   * overlap.
   */
  public static final int attrIdsA[] = {
    2130968650,
    2130968657,
    2130968658,
    2130968891,
    2130968892,
    2130968893,
    2130968894,
    2130968895,
    2130968896,
    2130968935,
    2130968960,
    2130968961,
    2130968994,
    2130969115,
    2130969122,
    2130969130,
    2130969131,
    2130969135,
    2130969149,
    2130969173,
    2130969290,
    2130969425,
    2130969479,
    2130969499,
    2130969500,
    2130969628,
    2130969632,
    2130969755,
    2130969769
  };
  /**
   * One entry, so only position 0 is valid and any position constant of 1 or more overruns it. The
   * same id is also position 0 of attrIdsUpperC1, attrIdsH2 and attrIdsD4.
   */
  public static final int attrIdsB[] = {
    16842931
  };
  /**
   * One entry; the same id is position 0 of attrIdsS0 and appears at other positions in attrIdsX1,
   * attrIdsY1 and attrIdsUpperB6.
   */
  public static final int attrIdsC[] = {
    16843071
  };
  /**
   * Empty: its length is 0, so reading any position, 0 included, throws
   * ArrayIndexOutOfBoundsException, and a loop over it runs zero times.
   */
  public static final int attrIdsD[] = {

  };
  /**
   * Six entries, positions 0 to 5; five of its ids also occur in attrIdsA, but the one at position
   * 2 does not.
   */
  public static final int attrIdsE[] = {
    2130968650,
    2130968657,
    2130968829,
    2130969115,
    2130969632,
    2130969769
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsF[] = {
    2130969022,
    2130969155
  };
  /**
   * Eight entries, 0 to 7. Its first id is at position 1 in attrIdsUpperG5 and attrIdsB8, not at
   * 0.
   */
  public static final int attrIdsG[] = {
    16842994,
    2130968713,
    2130968716,
    2130969279,
    2130969280,
    2130969421,
    2130969565,
    2130969581
  };
  /**
   * Same six ids in the same order as attrIdsUpperB5, but a separate array object: == between the
   * two is false, Arrays.equals is true, and writing an element of one leaves the other unchanged.
   */
  public static final int attrIdsH[] = {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  /**
   * Two entries; the id at position 1 is the id at position 0 of attrIdsJ and the only entry of
   * attrIdsUpperC5.
   */
  public static final int attrIdsI[] = {
    16842960,
    16843161
  };
  /**
   * Four entries, 0 to 3.
   */
  public static final int attrIdsJ[] = {
    16843161,
    16843849,
    16843850,
    16843851
  };
  /**
   * Eight entries. The id at position 3 recurs in many arrays at other positions, for example 12
   * in attrIdsA and 0 in attrIdsUpperF1, which shows that a position depends on the array, not on
   * the id.
   */
  public static final int attrIdsK[] = {
    16842964,
    16843919,
    16844096,
    2130968994,
    2130969023,
    2130969269,
    2130969270,
    2130969618
  };
  /**
   * Four entries, 0 to 3.
   */
  public static final int attrIdsT[] = {
    2130969609,
    2130969610,
    2130969614,
    2130969615
  };
  /**
   * Three entries, 0 to 2.
   */
  public static final int attrIdsU[] = {
    2130969266,
    2130969267,
    2130969268
  };
  /**
   * A second empty array, distinct from attrIdsD: both have length 0, yet attrIdsD == attrIdsY is
   * false, because each initializer creates its own array.
   */
  public static final int attrIdsY[] = {

  };
  /**
   * Four entries, 0 to 3.
   */
  public static final int attrIdsZ[] = {
    16843033,
    2130969600,
    2130969753,
    2130969754
  };
  /**
   * Four entries; its first id is at position 2 of attrIdsUpperE5.
   */
  public static final int attrIdsUpperA[] = {
    16843074,
    2130969748,
    2130969749,
    2130969750
  };
  /**
   * Seven entries. Its first id is also position 0 of attrIdsUpperC, attrIdsU0, attrIdsUpperL3,
   * attrIdsUpperP7 and attrIdsUpperU7.
   */
  public static final int attrIdsUpperB[] = {
    16842804,
    16843117,
    16843118,
    16843119,
    16843120,
    16843666,
    16843667
  };
  /**
   * 22 entries, 0 to 21; its ids 2130969094, 2130969103, 2130969681 and 2130969730 are also the
   * last four of attrIdsL6.
   */
  public static final int attrIdsUpperC[] = {
    16842804,
    2130968643,
    2130968644,
    2130968645,
    2130968646,
    2130968647,
    2130968973,
    2130968974,
    2130968975,
    2130968976,
    2130968978,
    2130968979,
    2130968980,
    2130968981,
    2130968998,
    2130969058,
    2130969094,
    2130969103,
    2130969201,
    2130969272,
    2130969681,
    2130969730
  };
  /**
   * The largest array, 127 entries at positions 0 to 126, so every position constant above (at
   * most 66) is in range here. Its entries ascend, which Arrays.binarySearch needs to return an
   * id's position. In the run from 2130968576 the id 2130968589 is absent, so 2130968590 sits at
   * position 15, not 16.
   */
  public static final int attrIdsUpperD[] = {
    16842839,
    16842926,
    2130968576,
    2130968577,
    2130968578,
    2130968579,
    2130968580,
    2130968581,
    2130968582,
    2130968583,
    2130968584,
    2130968585,
    2130968586,
    2130968587,
    2130968588,
    2130968590,
    2130968591,
    2130968592,
    2130968593,
    2130968594,
    2130968595,
    2130968596,
    2130968597,
    2130968598,
    2130968599,
    2130968600,
    2130968601,
    2130968602,
    2130968603,
    2130968604,
    2130968605,
    2130968606,
    2130968607,
    2130968608,
    2130968613,
    2130968621,
    2130968622,
    2130968623,
    2130968624,
    2130968642,
    2130968685,
    2130968705,
    2130968706,
    2130968707,
    2130968708,
    2130968709,
    2130968718,
    2130968719,
    2130968781,
    2130968792,
    2130968842,
    2130968843,
    2130968844,
    2130968846,
    2130968847,
    2130968848,
    2130968849,
    2130968867,
    2130968869,
    2130968880,
    2130968906,
    2130968951,
    2130968956,
    2130968957,
    2130968963,
    2130968968,
    2130968985,
    2130968986,
    2130968990,
    2130968991,
    2130968993,
    2130969130,
    2130969147,
    2130969275,
    2130969276,
    2130969277,
    2130969278,
    2130969281,
    2130969282,
    2130969283,
    2130969284,
    2130969285,
    2130969286,
    2130969287,
    2130969288,
    2130969289,
    2130969452,
    2130969453,
    2130969454,
    2130969478,
    2130969480,
    2130969504,
    2130969506,
    2130969507,
    2130969508,
    2130969533,
    2130969538,
    2130969540,
    2130969541,
    2130969592,
    2130969593,
    2130969645,
    2130969704,
    2130969706,
    2130969707,
    2130969708,
    2130969710,
    2130969711,
    2130969712,
    2130969713,
    2130969719,
    2130969720,
    2130969772,
    2130969773,
    2130969775,
    2130969776,
    2130969815,
    2130969825,
    2130969826,
    2130969827,
    2130969828,
    2130969829,
    2130969830,
    2130969831,
    2130969832,
    2130969833,
    2130969834
  };
  /**
   * Twelve entries, 0 to 11.
   */
  public static final int attrIdsUpperE[] = {
    2130968651,
    2130968661,
    2130968662,
    2130968664,
    2130968665,
    2130968666,
    2130969132,
    2130969133,
    2130969343,
    2130969432,
    2130969813,
    2130969814
  };
  /**
   * Nine entries, 0 to 8.
   */
  public static final int attrIdsUpperR[] = {
    16843065,
    2130969120,
    2130969150,
    2130969373,
    2130969557,
    2130969559,
    2130969785,
    2130969788,
    2130969793
  };
  /**
   * 16 entries. Ids 2130969042 to 2130969048 fill positions 2 to 8 in order, so inside that run
   * position = id − 2130969040; for example 2130969045 is at 5.
   */
  public static final int attrIdsUpperS[] = {
    2130968659,
    2130968994,
    2130969042,
    2130969043,
    2130969044,
    2130969045,
    2130969046,
    2130969047,
    2130969048,
    2130969123,
    2130969369,
    2130969424,
    2130969445,
    2130969447,
    2130969448,
    2130969514
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperT[] = {
    16843072,
    2130969167
  };
  /**
   * 22 entries. Positions 13 to 19 hold exactly the seven ids of attrIdsUpperZ1, so an id at
   * position p here is at p − 13 there: 2130969445 is at 16 here and at 3 there.
   */
  public static final int attrIdsUpperU[] = {
    16843039,
    16843040,
    16843840,
    2130968659,
    2130968675,
    2130968676,
    2130968677,
    2130968678,
    2130968679,
    2130968681,
    2130968682,
    2130968683,
    2130969110,
    2130969295,
    2130969296,
    2130969297,
    2130969445,
    2130969447,
    2130969448,
    2130969451,
    2130969544,
    2130969552
  };
  /**
   * One entry; only position 0 is valid.
   */
  public static final int attrIdsQ0[] = {
    2130968628
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsR0[] = {
    2130969503,
    2130969555
  };
  /**
   * 13 entries. From position 8 on it holds 2130968897, 2130968898, 2130968900, 2130968901 and
   * 2130968903, part of the run that fills positions 0 to 6 of attrIdsL5, so 2130968900 is at 10
   * here but at 3 there.
   */
  public static final int attrIdsS0[] = {
    16843071,
    16843072,
    2130968722,
    2130968723,
    2130968724,
    2130968726,
    2130968727,
    2130968728,
    2130968897,
    2130968898,
    2130968900,
    2130968901,
    2130968903
  };
  /**
   * Four entries, 0 to 3.
   */
  public static final int attrIdsT0[] = {
    16843016,
    2130968778,
    2130968779,
    2130968780
  };
  /**
   * 42 entries, 0 to 41; a position constant of 42 or more would overrun it.
   */
  public static final int attrIdsU0[] = {
    16842804,
    16842901,
    16842904,
    16842923,
    16843039,
    16843087,
    16843237,
    2130968784,
    2130968785,
    2130968789,
    2130968790,
    2130968793,
    2130968794,
    2130968795,
    2130968797,
    2130968798,
    2130968799,
    2130968800,
    2130968801,
    2130968802,
    2130968803,
    2130968808,
    2130968809,
    2130968810,
    2130968812,
    2130968822,
    2130968823,
    2130968824,
    2130968825,
    2130968826,
    2130968827,
    2130968828,
    2130969010,
    2130969121,
    2130969136,
    2130969141,
    2130969518,
    2130969544,
    2130969552,
    2130969561,
    2130969721,
    2130969731
  };
  /**
   * Seven entries; its ids 2130969542 and 2130969584 are also the last two of attrIdsUpperO2.
   */
  public static final int attrIdsK1[] = {
    2130968783,
    2130968804,
    2130968805,
    2130968806,
    2130969542,
    2130969582,
    2130969584
  };
  /**
   * Three entries, 0 to 2.
   */
  public static final int attrIdsL1[] = {
    2130969151,
    2130969153,
    2130969154
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsM1[] = {
    2130968818,
    2130968821
  };
  /**
   * Three entries; the id at position 1 is the only entry of attrIdsUpperQ4.
   */
  public static final int attrIdsP1[] = {
    2130968819,
    2130969326,
    2130969543
  };
  /**
   * 24 entries, 0 to 23.
   */
  public static final int attrIdsT1[] = {
    2130968833,
    2130968834,
    2130968835,
    2130968904,
    2130969025,
    2130969026,
    2130969027,
    2130969028,
    2130969029,
    2130969030,
    2130969031,
    2130969032,
    2130969041,
    2130969105,
    2130969347,
    2130969523,
    2130969525,
    2130969619,
    2130969755,
    2130969757,
    2130969758,
    2130969765,
    2130969768,
    2130969771
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsU1[] = {
    2130969210,
    2130969211
  };
  /**
   * Five entries; its first id is also first in attrIdsUpperX1 and at position 2 in attrIdsA4.
   */
  public static final int attrIdsV1[] = {
    16843173,
    16843551,
    16844359,
    2130968629,
    2130969197
  };
  /**
   * Four entries; the first two equal the first two of attrIdsN3, and then the arrays part:
   * position 2 is 2130968720 here and 2130968712 there.
   */
  public static final int attrIdsW1[] = {
    16843015,
    2130968710,
    2130968720,
    2130968721
  };
  /**
   * 109 entries, 0 to 108, in ascending order. attrIdsUpperA1 holds nearly the same ids, but
   * because it inserts three and lacks the last, most shared ids sit at different positions in the
   * two arrays.
   */
  public static final int attrIdsX1[] = {
    16842948,
    16842960,
    16842972,
    16842996,
    16842997,
    16842999,
    16843000,
    16843001,
    16843002,
    16843039,
    16843040,
    16843071,
    16843072,
    16843551,
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843701,
    16843702,
    16843770,
    16843840,
    2130968633,
    2130968670,
    2130968671,
    2130968672,
    2130968776,
    2130968887,
    2130968972,
    2130969074,
    2130969075,
    2130969076,
    2130969077,
    2130969078,
    2130969079,
    2130969080,
    2130969081,
    2130969082,
    2130969083,
    2130969084,
    2130969085,
    2130969086,
    2130969088,
    2130969089,
    2130969090,
    2130969091,
    2130969092,
    2130969212,
    2130969213,
    2130969214,
    2130969215,
    2130969216,
    2130969217,
    2130969218,
    2130969219,
    2130969220,
    2130969221,
    2130969222,
    2130969223,
    2130969224,
    2130969225,
    2130969226,
    2130969227,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969415,
    2130969416,
    2130969460,
    2130969468,
    2130969797,
    2130969799,
    2130969816
  };
  /**
   * 90 entries, 0 to 89. It shares the run from 2130969212 to 2130969262 with attrIdsX1 and
   * attrIdsUpperA1; all three skip 2130969254, which attrIdsUpperC1 holds.
   */
  public static final int attrIdsY1[] = {
    16842948,
    16842965,
    16842966,
    16842967,
    16842968,
    16842969,
    16842972,
    16843039,
    16843040,
    16843071,
    16843072,
    16843699,
    16843700,
    16843840,
    2130968670,
    2130968671,
    2130968672,
    2130968776,
    2130968884,
    2130968887,
    2130969074,
    2130969075,
    2130969076,
    2130969077,
    2130969078,
    2130969079,
    2130969080,
    2130969081,
    2130969082,
    2130969083,
    2130969084,
    2130969085,
    2130969086,
    2130969088,
    2130969089,
    2130969090,
    2130969091,
    2130969092,
    2130969204,
    2130969212,
    2130969213,
    2130969214,
    2130969215,
    2130969216,
    2130969217,
    2130969218,
    2130969219,
    2130969220,
    2130969221,
    2130969222,
    2130969223,
    2130969224,
    2130969225,
    2130969226,
    2130969227,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969265
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsZ1[] = {
    2130968889,
    2130969473
  };
  /**
   * 111 entries. Compared with attrIdsX1 it adds 16843189 and 16843190 at positions 13 and 14 and
   * 2130968950 at 35, and lacks 2130969816. So 16843551 is at 15 here but at 13 in attrIdsX1, and
   * from 2130968972 on every shared id sits 3 positions later here.
   */
  public static final int attrIdsUpperA1[] = {
    16842948,
    16842960,
    16842972,
    16842996,
    16842997,
    16842999,
    16843000,
    16843001,
    16843002,
    16843039,
    16843040,
    16843071,
    16843072,
    16843189,
    16843190,
    16843551,
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843701,
    16843702,
    16843770,
    16843840,
    2130968633,
    2130968670,
    2130968671,
    2130968672,
    2130968776,
    2130968887,
    2130968950,
    2130968972,
    2130969074,
    2130969075,
    2130969076,
    2130969077,
    2130969078,
    2130969079,
    2130969080,
    2130969081,
    2130969082,
    2130969083,
    2130969084,
    2130969085,
    2130969086,
    2130969088,
    2130969089,
    2130969090,
    2130969091,
    2130969092,
    2130969212,
    2130969213,
    2130969214,
    2130969215,
    2130969216,
    2130969217,
    2130969218,
    2130969219,
    2130969220,
    2130969221,
    2130969222,
    2130969223,
    2130969224,
    2130969225,
    2130969226,
    2130969227,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969243,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969415,
    2130969416,
    2130969460,
    2130969468,
    2130969797,
    2130969799
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperB1[] = {
    2130969196,
    2130969617
  };
  /**
   * Seven entries; it holds 2130969254, which the shared runs in attrIdsX1, attrIdsY1,
   * attrIdsUpperA1 and attrIdsF2 skip.
   */
  public static final int attrIdsUpperC1[] = {
    16842931,
    2130969207,
    2130969208,
    2130969209,
    2130969254,
    2130969263,
    2130969264
  };
  /**
   * Nine entries. It runs 2130968929 to 2130968937 but skips 2130968935 (position 9 of attrIdsA),
   * so 2130968936 is at 6, not 7.
   */
  public static final int attrIdsUpperD1[] = {
    2130968641,
    2130968929,
    2130968930,
    2130968931,
    2130968932,
    2130968933,
    2130968934,
    2130968936,
    2130968937
  };
  /**
   * Eight entries, 0 to 7.
   */
  public static final int attrIdsUpperE1[] = {
    2130968639,
    2130968640,
    2130968667,
    2130968841,
    2130968977,
    2130969109,
    2130969591,
    2130969733
  };
  /**
   * One entry, the id that attrIdsK holds at position 3 and attrIdsA at 12.
   */
  public static final int attrIdsUpperF1[] = {
    2130968994
  };
  /**
   * Six entries, 0 to 5.
   */
  public static final int attrIdsUpperG1[] = {
    2130968832,
    2130968994,
    2130969033,
    2130969121,
    2130969561,
    2130969575
  };
  /**
   * Two entries; attrIdsUpperL1 holds its first entry on its own.
   */
  public static final int attrIdsUpperH1[] = {
    2130968673,
    2130968674
  };
  /**
   * 17 entries, 0 to 16.
   */
  public static final int attrIdsUpperK1[] = {
    16842766,
    2130968659,
    2130968660,
    2130968684,
    2130968994,
    2130969010,
    2130969049,
    2130969050,
    2130969121,
    2130969134,
    2130969346,
    2130969497,
    2130969518,
    2130969544,
    2130969552,
    2130969561,
    2130969807
  };
  /**
   * One entry, equal to position 0 of attrIdsUpperH1.
   */
  public static final int attrIdsUpperL1[] = {
    2130968673
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperN1[] = {
    2130969184,
    2130969273
  };
  /**
   * Seven consecutive ids from 2130969095 to 2130969101, so an id's position is its value minus
   * 2130969095: 2130969098 is at 3.
   */
  public static final int attrIdsUpperO1[] = {
    2130969095,
    2130969096,
    2130969097,
    2130969098,
    2130969099,
    2130969100,
    2130969101
  };
  /**
   * Ten entries, 0 to 9.
   */
  public static final int attrIdsUpperP1[] = {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130969093,
    2130969102,
    2130969103,
    2130969104,
    2130969804
  };
  /**
   * Three entries, 0 to 2.
   */
  public static final int attrIdsUpperQ1[] = {
    16843017,
    16843264,
    2130969106
  };
  /**
   * Three entries; attrIdsUpperV1 is this array without its middle entry, so 16842961 is at 2 here
   * but at 1 there.
   */
  public static final int attrIdsUpperU1[] = {
    16842755,
    16842960,
    16842961
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperV1[] = {
    16842755,
    16842961
  };
  /**
   * Twelve entries, 0 to 11.
   */
  public static final int attrIdsUpperW1[] = {
    16843165,
    16843166,
    16843169,
    16843170,
    16843171,
    16843172,
    16843265,
    16843275,
    16844048,
    16844049,
    16844050,
    16844051
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperX1[] = {
    16843173,
    16844052
  };
  /**
   * Nine entries, 0 to 8.
   */
  public static final int attrIdsUpperY1[] = {
    2130968631,
    2130968703,
    2130968905,
    2130968926,
    2130969443,
    2130969519,
    2130969520,
    2130969521,
    2130969818
  };
  /**
   * Seven entries, the same ids in the same order as positions 13 to 19 of attrIdsUpperU.
   */
  public static final int attrIdsUpperZ1[] = {
    2130969295,
    2130969296,
    2130969297,
    2130969445,
    2130969447,
    2130969448,
    2130969451
  };
  /**
   * 18 entries. Positions 1 to 11 equal the whole of attrIdsUpperV7, so attrIdsUpperV7[i] equals
   * attrIdsA2[i + 1].
   */
  public static final int attrIdsA2[] = {
    16843551,
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130968928,
    2130969108,
    2130969415,
    2130969417,
    2130969797,
    2130969799
  };
  /**
   * 20 entries. It has the same length as attrIdsD2 and the same first 16 ids, but its tail is
   * 2130969820 to 2130969823 where attrIdsD2 has 2130969819 to 2130969822, so position 16 holds a
   * different id in each.
   */
  public static final int attrIdsB2[] = {
    16843551,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130968928,
    2130969108,
    2130969415,
    2130969417,
    2130969797,
    2130969799,
    2130969820,
    2130969821,
    2130969822,
    2130969823
  };
  /**
   * Twelve entries, 0 to 11.
   */
  public static final int attrIdsC2[] = {
    2130968928,
    2130968972,
    2130969108,
    2130969194,
    2130969417,
    2130969460,
    2130969462,
    2130969463,
    2130969464,
    2130969465,
    2130969585,
    2130969797
  };
  /**
   * 20 entries; it matches attrIdsB2 up to position 15 and differs from position 16 on.
   */
  public static final int attrIdsD2[] = {
    16843551,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840,
    2130968928,
    2130969108,
    2130969415,
    2130969417,
    2130969797,
    2130969799,
    2130969819,
    2130969820,
    2130969821,
    2130969822
  };
  /**
   * Ten entries, 0 to 9.
   */
  public static final int attrIdsE2[] = {
    2130969108,
    2130969417,
    2130969418,
    2130969419,
    2130969434,
    2130969436,
    2130969437,
    2130969801,
    2130969802,
    2130969803
  };
  /**
   * 67 entries, 0 to 66, so the largest position constant, 66, just fits. Unlike attrIdsX1, its
   * run from 2130969212 skips 2130969243 as well as 2130969254.
   */
  public static final int attrIdsF2[] = {
    16842948,
    16842996,
    16842997,
    16842999,
    16843000,
    16843001,
    16843002,
    16843701,
    16843702,
    2130968670,
    2130968671,
    2130968672,
    2130968776,
    2130968887,
    2130969212,
    2130969213,
    2130969214,
    2130969215,
    2130969216,
    2130969217,
    2130969218,
    2130969219,
    2130969220,
    2130969221,
    2130969222,
    2130969223,
    2130969224,
    2130969225,
    2130969226,
    2130969227,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235,
    2130969236,
    2130969237,
    2130969238,
    2130969239,
    2130969240,
    2130969241,
    2130969242,
    2130969244,
    2130969245,
    2130969246,
    2130969247,
    2130969248,
    2130969249,
    2130969250,
    2130969251,
    2130969252,
    2130969253,
    2130969255,
    2130969256,
    2130969257,
    2130969258,
    2130969259,
    2130969260,
    2130969261,
    2130969262,
    2130969344,
    2130969349,
    2130969372,
    2130969376
  };
  /**
   * Nine entries; its id at position 1 is position 0 of attrIdsA8.
   */
  public static final int attrIdsG2[] = {
    16842927,
    16842948,
    16843046,
    16843047,
    16843048,
    2130968961,
    2130968966,
    2130969351,
    2130969560
  };
  /**
   * Four entries, 0 to 3.
   */
  public static final int attrIdsH2[] = {
    16842931,
    16842996,
    16842997,
    16843137
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsI2[] = {
    2130969148,
    2130969152
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsJ2[] = {
    16843436,
    16843437
  };
  /**
   * Four consecutive ids, 2130968652 to 2130968655, at positions 0 to 3.
   */
  public static final int attrIdsK2[] = {
    2130968652,
    2130968653,
    2130968654,
    2130968655
  };
  /**
   * Six consecutive ids, 2130969298 to 2130969303, so position = id − 2130969298.
   */
  public static final int attrIdsL2[] = {
    2130969298,
    2130969299,
    2130969300,
    2130969301,
    2130969302,
    2130969303
  };
  /**
   * Six entries, 0 to 5.
   */
  public static final int attrIdsM2[] = {
    16843296,
    16843916,
    2130969577,
    2130969578,
    2130969579,
    2130969580
  };
  /**
   * 22 entries. Positions 1 to 4 hold 16843191 to 16843194, the ids attrIdsB3 holds at 0 to 3, and
   * positions 0, 6 and 7 together form the whole of attrIdsUpperZ7.
   */
  public static final int attrIdsT2[] = {
    16842964,
    16843191,
    16843192,
    16843193,
    16843194,
    16843237,
    2130968659,
    2130968660,
    2130968914,
    2130968994,
    2130969135,
    2130969137,
    2130969138,
    2130969139,
    2130969142,
    2130969143,
    2130969518,
    2130969544,
    2130969552,
    2130969620,
    2130969621,
    2130969770
  };
  /**
   * Three entries, 0 to 2.
   */
  public static final int attrIdsUpperO2[] = {
    2130968782,
    2130969542,
    2130969584
  };
  /**
   * Ten entries, 0 to 9.
   */
  public static final int attrIdsUpperS2[] = {
    16843277,
    2130968938,
    2130968939,
    2130968940,
    2130968941,
    2130969431,
    2130969505,
    2130969839,
    2130969840,
    2130969841
  };
  /**
   * Ten entries; its first four are positions 1 to 4 of attrIdsT2 shifted down by one.
   */
  public static final int attrIdsB3[] = {
    16843191,
    16843192,
    16843193,
    16843194,
    2130969165,
    2130969177,
    2130969178,
    2130969185,
    2130969186,
    2130969190
  };
  /**
   * 13 entries, 0 to 12.
   */
  public static final int attrIdsM3[] = {
    16843237,
    2130968725,
    2130968784,
    2130968786,
    2130968787,
    2130968788,
    2130968789,
    2130969518,
    2130969544,
    2130969552,
    2130969611,
    2130969620,
    2130969621
  };
  /**
   * Eleven entries, 0 to 10.
   */
  public static final int attrIdsN3[] = {
    16843015,
    2130968710,
    2130968712,
    2130968714,
    2130968715,
    2130968720,
    2130968775,
    2130968791,
    2130969013,
    2130969019,
    2130969808
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsY3[] = {
    2130969612,
    2130969613
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsZ3[] = {
    2130968962,
    2130968964,
    2130968965,
    2130968967,
    2130969202
  };
  /**
   * Two entries; the id at position 1 is the only entry of attrIdsUpperF5.
   */
  public static final int attrIdsUpperA3[] = {
    2130968720,
    2130969808
  };
  /**
   * Two entries, 2130969544 then 2130969552. The same pair sits side by side in attrIdsUpperU,
   * attrIdsU0, attrIdsUpperK1, attrIdsT2, attrIdsM3, attrIdsD4, attrIdsL5, attrIdsO5 and
   * attrIdsUpperB6, at positions ranging from 7 in attrIdsL5 to 57 in attrIdsUpperB6.
   */
  public static final int attrIdsUpperD3[] = {
    2130969544,
    2130969552
  };
  /**
   * Six entries, 0 to 5.
   */
  public static final int attrIdsUpperG3[] = {
    2130969736,
    2130969737,
    2130969738,
    2130969789,
    2130969790,
    2130969791
  };
  /**
   * Three entries; attrIdsUpperL3 differs from it only at position 0.
   */
  public static final int attrIdsUpperH3[] = {
    16843958,
    16844159,
    2130969272
  };
  /**
   * Three entries; positions 1 and 2 equal those of attrIdsUpperH3.
   */
  public static final int attrIdsUpperL3[] = {
    16842804,
    16844159,
    2130969272
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperP3[] = {
    2130968820,
    2130969195
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsUpperQ3[] = {
    2130969291,
    2130969293,
    2130969424,
    2130969629,
    2130969756
  };
  /**
   * Six entries. Five of them also occur in attrIdsUpperS3, but at other positions: 16842766 is at
   * 0 here and at 1 there. The id at position 5 is not in attrIdsUpperS3.
   */
  public static final int attrIdsUpperR3[] = {
    16842766,
    16842960,
    16843156,
    16843230,
    16843231,
    16843232
  };
  /**
   * 23 entries, 0 to 22.
   */
  public static final int attrIdsUpperS3[] = {
    16842754,
    16842766,
    16842960,
    16843014,
    16843156,
    16843230,
    16843231,
    16843233,
    16843234,
    16843235,
    16843236,
    16843237,
    16843375,
    2130968589,
    2130968609,
    2130968611,
    2130968630,
    2130968890,
    2130969142,
    2130969143,
    2130969433,
    2130969558,
    2130969778
  };
  /**
   * Nine entries, 0 to 8.
   */
  public static final int attrIdsUpperT3[] = {
    16842926,
    16843052,
    16843053,
    16843054,
    16843055,
    16843056,
    16843057,
    2130969496,
    2130969622
  };
  /**
   * Six consecutive ids from 2130969377, so position = id − 2130969377.
   */
  public static final int attrIdsUpperU3[] = {
    2130969377,
    2130969378,
    2130969379,
    2130969380,
    2130969381,
    2130969382
  };
  /**
   * Six entries, 0 to 5.
   */
  public static final int attrIdsUpperV3[] = {
    2130968633,
    2130968972,
    2130969414,
    2130969416,
    2130969460,
    2130969797
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperW3[] = {
    2130969435,
    2130969438
  };
  /**
   * Six entries, 0 to 5.
   */
  public static final int attrIdsUpperX3[] = {
    2130968637,
    2130968927,
    2130969204,
    2130969383,
    2130969415,
    2130969562
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperY3[] = {
    2130968942,
    2130969205
  };
  /**
   * Three entries, 0 to 2.
   */
  public static final int attrIdsUpperZ3[] = {
    2130969678,
    2130969679,
    2130969680
  };
  /**
   * Five entries; its id at position 2 is first in attrIdsV1 and attrIdsUpperX1.
   */
  public static final int attrIdsA4[] = {
    16843093,
    16843097,
    16843173,
    2130969294,
    2130969544
  };
  /**
   * 14 entries, 0 to 13.
   */
  public static final int attrIdsB4[] = {
    2130968659,
    2130968994,
    2130969163,
    2130969164,
    2130969169,
    2130969170,
    2130969174,
    2130969175,
    2130969176,
    2130969188,
    2130969189,
    2130969190,
    2130969200,
    2130969368
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsC4[] = {
    2130969114,
    2130969172,
    2130969370,
    2130969445,
    2130969451
  };
  /**
   * 35 entries, 0 to 34.
   */
  public static final int attrIdsD4[] = {
    16842931,
    16842964,
    16842973,
    16843039,
    2130968687,
    2130968964,
    2130968965,
    2130968983,
    2130968994,
    2130969114,
    2130969164,
    2130969166,
    2130969168,
    2130969169,
    2130969170,
    2130969171,
    2130969176,
    2130969177,
    2130969178,
    2130969179,
    2130969180,
    2130969181,
    2130969182,
    2130969183,
    2130969187,
    2130969190,
    2130969191,
    2130969368,
    2130969544,
    2130969552,
    2130969623,
    2130969624,
    2130969625,
    2130969626,
    2130969779
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperL4[] = {
    2130968817,
    2130969677
  };
  /**
   * Twelve entries, 0 to 11.
   */
  public static final int attrIdsUpperM4[] = {
    2130968969,
    2130968970,
    2130968971,
    2130969271,
    2130969340,
    2130969348,
    2130969420,
    2130969429,
    2130969439,
    2130969780,
    2130969781,
    2130969782
  };
  /**
   * Three entries, 0 to 2.
   */
  public static final int attrIdsUpperN4[] = {
    16843126,
    16843465,
    2130969442
  };
  /**
   * One entry; only position 0 is valid.
   */
  public static final int attrIdsUpperO4[] = {
    2130969608
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsUpperP4[] = {
    16842972,
    16843551,
    2130969243,
    2130969415,
    2130969816
  };
  /**
   * One entry, equal to position 1 of attrIdsP1.
   */
  public static final int attrIdsUpperQ4[] = {
    2130969326
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperS4[] = {
    2130969374,
    2130969812
  };
  /**
   * Two entries, positions 0 and 1.
   */
  public static final int attrIdsUpperT4[] = {
    2130969444,
    2130969450
  };
  /**
   * Twelve entries; its first id is also position 0 of attrIdsA8.
   */
  public static final int attrIdsUpperU4[] = {
    16842948,
    16842987,
    16842993,
    2130969051,
    2130969052,
    2130969053,
    2130969054,
    2130969055,
    2130969206,
    2130969517,
    2130969590,
    2130969601
  };
  /**
   * One entry; only position 0 is valid.
   */
  public static final int attrIdsUpperV4[] = {
    2130969157
  };
  /**
   * One entry; only position 0 is valid.
   */
  public static final int attrIdsUpperX4[] = {
    2130968680
  };
  /**
   * 17 entries, 0 to 16.
   */
  public static final int attrIdsUpperZ4[] = {
    16842970,
    16843039,
    16843296,
    16843364,
    2130968822,
    2130968883,
    2130968943,
    2130969111,
    2130969144,
    2130969203,
    2130969501,
    2130969502,
    2130969531,
    2130969532,
    2130969627,
    2130969636,
    2130969817
  };
  /**
   * Ten entries running 2130968909 to 2130968919 but without 2130968914 (held by attrIdsT2), so
   * 2130968915 is at 5, not 6.
   */
  public static final int attrIdsA5[] = {
    2130968909,
    2130968910,
    2130968911,
    2130968912,
    2130968913,
    2130968915,
    2130968916,
    2130968917,
    2130968918,
    2130968919
  };
  /**
   * Eleven entries; 2130968897 to 2130968903 fill positions 0 to 6, so there position = id −
   * 2130968897.
   */
  public static final int attrIdsL5[] = {
    2130968897,
    2130968898,
    2130968899,
    2130968900,
    2130968901,
    2130968902,
    2130968903,
    2130969544,
    2130969552,
    2130969620,
    2130969621
  };
  /**
   * 22 entries, 0 to 21.
   */
  public static final int attrIdsM5[] = {
    16842766,
    16842788,
    16843078,
    16843486,
    16843487,
    2130969112,
    2130969113,
    2130969198,
    2130969199,
    2130969734,
    2130969735,
    2130969739,
    2130969740,
    2130969741,
    2130969745,
    2130969746,
    2130969747,
    2130969751,
    2130969785,
    2130969786,
    2130969787,
    2130969792
  };
  /**
   * Three consecutive ids at positions 0 to 2.
   */
  public static final int attrIdsN5[] = {
    2130969587,
    2130969588,
    2130969589
  };
  /**
   * Ten entries, 0 to 9.
   */
  public static final int attrIdsO5[] = {
    16843039,
    2130968610,
    2130968634,
    2130968656,
    2130968659,
    2130968660,
    2130968994,
    2130969341,
    2130969544,
    2130969552
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsZ5[] = {
    16842930,
    16843126,
    16843131,
    16843362,
    2130969479
  };
  /**
   * Two entries; the id at position 1 is also position 0 of attrIdsUpperX7.
   */
  public static final int attrIdsUpperA5[] = {
    16842960,
    2130968888
  };
  /**
   * Same six ids in the same order as attrIdsH, held in its own array object.
   */
  public static final int attrIdsUpperB5[] = {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  /**
   * One entry, equal to position 1 of attrIdsI and position 0 of attrIdsJ.
   */
  public static final int attrIdsUpperC5[] = {
    16843161
  };
  /**
   * One entry; only position 0 is valid.
   */
  public static final int attrIdsUpperD5[] = {
    2130968944
  };
  /**
   * 14 entries, 0 to 13.
   */
  public static final int attrIdsUpperE5[] = {
    16843044,
    16843045,
    16843074,
    2130969564,
    2130969599,
    2130969641,
    2130969642,
    2130969646,
    2130969742,
    2130969743,
    2130969744,
    2130969784,
    2130969794,
    2130969795
  };
  /**
   * One entry, equal to position 1 of attrIdsUpperA3.
   */
  public static final int attrIdsUpperF5[] = {
    2130969808
  };
  /**
   * Three entries; its middle id is position 0 of attrIdsG.
   */
  public static final int attrIdsUpperG5[] = {
    16842754,
    16842994,
    16843087
  };
  /**
   * 26 entries: 2130969649 to 2130969670 at positions 0 to 21, then 2130969672, 2130969674,
   * 2130969675 and 2130969676 at 22 to 25. Because 2130969671 and 2130969673 are skipped, position
   * = id − 2130969649 holds only up to position 21.
   */
  public static final int attrIdsUpperK5[] = {
    2130969649,
    2130969650,
    2130969651,
    2130969652,
    2130969653,
    2130969654,
    2130969655,
    2130969656,
    2130969657,
    2130969658,
    2130969659,
    2130969660,
    2130969661,
    2130969662,
    2130969663,
    2130969664,
    2130969665,
    2130969666,
    2130969667,
    2130969668,
    2130969669,
    2130969670,
    2130969672,
    2130969674,
    2130969675,
    2130969676
  };
  /**
   * 16 entries, 0 to 15.
   */
  public static final int attrIdsL6[] = {
    16842901,
    16842902,
    16842903,
    16842904,
    16842906,
    16842907,
    16843105,
    16843106,
    16843107,
    16843108,
    16843692,
    16844165,
    2130969094,
    2130969103,
    2130969681,
    2130969730
  };
  /**
   * One entry; only position 0 is valid.
   */
  public static final int attrIdsZ6[] = {
    2130969725
  };
  /**
   * 67 entries, 0 to 66; with attrIdsF2 it is one of the two shortest arrays in which the largest
   * position constant, 66, still fits.
   */
  public static final int attrIdsUpperB6[] = {
    16842766,
    16842906,
    16843039,
    16843071,
    16843088,
    16843095,
    16843098,
    2130968692,
    2130968693,
    2130968694,
    2130968695,
    2130968696,
    2130968697,
    2130968698,
    2130968699,
    2130968700,
    2130968701,
    2130968702,
    2130968920,
    2130968921,
    2130968922,
    2130968923,
    2130968924,
    2130968925,
    2130969002,
    2130969003,
    2130969004,
    2130969005,
    2130969006,
    2130969007,
    2130969014,
    2130969015,
    2130969016,
    2130969017,
    2130969018,
    2130969020,
    2130969021,
    2130969024,
    2130969116,
    2130969117,
    2130969118,
    2130969119,
    2130969126,
    2130969127,
    2130969128,
    2130969129,
    2130969455,
    2130969456,
    2130969457,
    2130969458,
    2130969459,
    2130969470,
    2130969471,
    2130969472,
    2130969493,
    2130969494,
    2130969495,
    2130969544,
    2130969552,
    2130969603,
    2130969604,
    2130969605,
    2130969606,
    2130969607,
    2130969633,
    2130969634,
    2130969635
  };
  /**
   * Three entries; its first id is position 0 of attrIdsUpperB as well.
   */
  public static final int attrIdsUpperP7[] = {
    16842804,
    2130969008,
    2130969009
  };
  /**
   * 30 entries. Positions 5 to 10 hold 2130968891 to 2130968896, the ids attrIdsA holds at
   * positions 3 to 8.
   */
  public static final int attrIdsUpperT7[] = {
    16842927,
    16843072,
    2130968711,
    2130968830,
    2130968831,
    2130968891,
    2130968892,
    2130968893,
    2130968894,
    2130968895,
    2130968896,
    2130969290,
    2130969292,
    2130969342,
    2130969368,
    2130969422,
    2130969423,
    2130969479,
    2130969628,
    2130969630,
    2130969631,
    2130969755,
    2130969759,
    2130969760,
    2130969761,
    2130969762,
    2130969763,
    2130969764,
    2130969766,
    2130969767
  };
  /**
   * Eight entries, 0 to 7.
   */
  public static final int attrIdsUpperU7[] = {
    16842804,
    16842904,
    16842965,
    16842998,
    16843071,
    16843072,
    16843087,
    2130968659
  };
  /**
   * Eleven entries, equal to positions 1 to 11 of attrIdsA2.
   */
  public static final int attrIdsUpperV7[] = {
    16843552,
    16843553,
    16843554,
    16843555,
    16843556,
    16843557,
    16843558,
    16843559,
    16843560,
    16843770,
    16843840
  };
  /**
   * Eleven entries, 0 to 10.
   */
  public static final int attrIdsUpperW7[] = {
    16842960,
    2130968648,
    2130968885,
    2130968886,
    2130968988,
    2130969205,
    2130969412,
    2130969460,
    2130969602,
    2130969796,
    2130969798
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsUpperX7[] = {
    2130968888,
    2130969510,
    2130969511,
    2130969512,
    2130969513
  };
  /**
   * Five entries, 0 to 4.
   */
  public static final int attrIdsUpperY7[] = {
    16842752,
    16842970,
    2130969446,
    2130969449,
    2130969732
  };
  /**
   * Three entries, the ids attrIdsT2 holds at positions 0, 6 and 7.
   */
  public static final int attrIdsUpperZ7[] = {
    16842964,
    2130968659,
    2130968660
  };
  /**
   * One entry; the same id opens attrIdsX1, attrIdsY1, attrIdsUpperA1, attrIdsF2 and
   * attrIdsUpperU4, and is position 1 of attrIdsG2.
   */
  public static final int attrIdsA8[] = {
    16842948
  };
  /**
   * Three entries, 0 to 2; its middle id is position 0 of attrIdsG.
   */
  public static final int attrIdsB8[] = {
    16842960,
    16842994,
    16842995
  };
}
