/*
 * Shows one directory contact, read from the launching intent, as label-and-value rows added to
 * table layouts in the inflated view. onCreate chooses between two layouts. When department, job
 * title and children text are all empty, showChildInfo spreads addresses, phones and emails by
 * list index over four tables. Otherwise each display method fills its own table. Every row is
 * built by getRow, whose rowKind argument decides whether the row dials, opens a map, sends mail
 * or only shows text. Phone and email rows keep the value to act on in their view tag, which
 * onClick and emailclicklistener read when tapped; the add-contact button may first request
 * contacts permissions, and onRequestPermissionsResult then retries the insert.
 */
package com.talredex.Mirivex.Directory.Activity;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Directory.ContactAdder.ContactAPI;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays information about the directory contact.
 * */

public class ContactDetails extends BaseFrameActivity implements View.OnClickListener{
  private static final String TAG = ContactDetails.class.getSimpleName();
  TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
  /**
   * Index of the current group in showChildInfo's loop. It is kept as a field, starts at 0, and
   * the loop raises it by one per pass.
   */
  int insertNumber = 0;
  /**
   * Largest of the address, email and phone counts, computed in showChildInfo; it is the number of
   * passes its loop makes.
   */
  int fieldSize = 0;
  int addressSize = 0;
  int emailSize = 0;
  int phoneSize = 0;
  /**
   * Address last read by showChildInfo, passed to most getRow calls. getRow only reads it for
   * address rows labelled "parent". It stays null until showChildInfo assigns it.
   */
  Contact.Address address;
  /**
   * From the "intNatFormatting" extra, default false. When true, phone rows show getDisplayNumber
   * and dial getCallNumber. When false, they show formatTeleNumber of getNumber and dial
   * getNumber.
   */
  private boolean intNatFormatting;

  /**
   * Dials the number stored in the tag of the clicked view.
   * */
  @Override
  public void onClick(View view) {
    // A do-not-dial row is disabled: a tap on its label or number is inert too.
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (!v.isEnabled()) return;
    // Any failure, such as a view with no tag or the config lookup throwing, is caught below and
    // only printed, so a tap then does nothing.
    try {
      //strip the formatting characters before dialing
      String number = view.getTag().toString().replace("-","").replace(" ","").replace("(","").replace(")","");
      String isdCode = configFeedParser.getParsedData().getIsd();
      // Numbers shorter than 11 characters get the configured ISD code in front. A 10-digit number
      // is prefixed, while a number that already has 11 or more characters is left alone.
      if (!TextUtils.isEmpty(isdCode) && number.length()<11) {
        number = isdCode+number;
      }
      Intent intent = new Intent (Intent.ACTION_DIAL);
      // "tel:" is added only when the string lacks it; ACTION_DIAL opens the dialer with the
      // number filled in and does not place the call.
      intent.setData(Uri.parse(number.contains("tel:")? number : "tel:" + number));
      startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Read from the directoryshowMap resource in onCreate. When true, address rows are built with
   * View.GONE, which makes them map-linked in getRow; when false, they use View.VISIBLE and are
   * plain text.
   */
  private boolean showMap = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentPane(R.layout.directory_contactdetails_main);
    // An absent or empty "Title" extra falls back to the detailsHeading string.
    String title = getIntent().getStringExtra("Title");
    if (TextUtils.isEmpty(title)) {
      setActivityTitle(R.string.detailsHeading);
    } else {
      setActivityTitle(title);
    }

    showMap = getResources().getBoolean(R.bool.directoryshowMap);

    intNatFormatting  = getIntent().getBooleanExtra("intNatFormatting",false);

    // The "contact" parcelable extra is required; the next line calls methods on it directly.
    contact = getIntent().getParcelableExtra("contact");
    // TextUtils.isEmpty counts null as empty, so a missing department, job title or children value
    // all choose the showChildInfo layout.
    if(TextUtils.isEmpty(contact.getDepartment())&&TextUtils.isEmpty(contact.getJobTitle())&&TextUtils.isEmpty(contact.getChildren())){
      showChildInfo(contact);
    }else {
      displayContactHeader(inflatedView, contact);
      displaySpouseInformation(inflatedView, contact);
      displayAddressInformation(inflatedView, contact);
      displayPhoneInformation(inflatedView, contact);
      displayEmailInformation(inflatedView, contact);
      displayDepartmentInformation(inflatedView, contact);
      displayCompanyInformation(inflatedView, contact);
      displayNoteInformation(inflatedView, contact);
      displayChildInformation(inflatedView, contact);
      displayClassInformation(inflatedView, contact);
      displayCollegeInformation(inflatedView, contact);
      displayAthleticCoachingInformation(inflatedView, contact);
      displayCocurricularInformation(inflatedView, contact);
      displayNickNameInformation(inflatedView, contact);
      displaycallHoursInfoInformation(inflatedView, contact);
    }
    // The website row is added in both layouts.
    displayWebsiteInfo(inflatedView, contact);

    final TextView addContact = (TextView) findViewById(R.id.directory_contactmain_addcontact);
    // With the checkPermissions resource false, the add-contact button is hidden and never wired.
    if(!getResources().getBoolean(R.bool.checkPermissions)){
      addContact.setVisibility(View.GONE);

    }else {
      addContact.setClickable(true);
      addContact.setOnClickListener(view -> {
        // On API 23 and later, only READ_CONTACTS is checked. If it is missing, all three contact
        // permissions are requested with code 101 and the tap ends here, leaving the insert to
        // onRequestPermissionsResult. Below API 23 the insert runs at once.
        if (getResources().getBoolean(R.bool.checkPermissions) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          /*Marshmallow permission code*/
          if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 101);
            return;
          }
        }
        try {
          addToContact(contact);
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
      Utils.enableFocus(this, addContact);
      Utils.enableFocus(this, titleTextView);
      // The focused background is swapped for a bordered one when focus leaves. Padding of 10dp
      // left and right and 5dp top and bottom is set after the background, because a new
      // background can replace the view's padding.
      addContact.setOnFocusChangeListener((v, hasFocus) -> {
        if (hasFocus) {
          addContact.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_background_focus));
        } else {
          addContact.setBackground(ContextCompat.getDrawable(context, R.drawable.border_all));
          addContact.setPadding(Utils.dipConverter(context, 10f), Utils.dipConverter(context, 5f), Utils.dipConverter(context, 10f), Utils.dipConverter(context, 5f));
        }
      });
    }
  }



  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result decides; in the request made in onCreate that is READ_CONTACTS. The
    // request code is not compared.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      addToContact(contact);
    }
  }

  /**
   * Set once in onCreate from the intent and read again by the add-contact and permission
   * callbacks.
   */
  Contact contact;
  private final View.OnClickListener emailclicklistener = view -> {
    String recipient = view.getTag().toString().replace(";", "\n");
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(Intent.createChooser(intent, "Send mail..."));

  };

  /**
   * In this layout the child, spouse, nickname and department tables act as slots for groups 0 to
   * 3 rather than for their usual fields. Only the header and company display methods run before
   * the groups, and the note is added at the end.
   */
  protected void showChildInfo(Contact contact) {
    TableLayout childTablelayout=(TableLayout)inflatedView.findViewById(R.id.directory_contactmain_childlayout);
    TableLayout spousetableLayout=(TableLayout)inflatedView.findViewById(R.id.directory_contactmain_spouselayout);
    TableLayout nicknameTablelayout=(TableLayout)inflatedView.findViewById(R.id.directory_contactmain_nicknametablelayout);
    TableLayout departmentTableLayout=(TableLayout)inflatedView.findViewById(R.id.directory_contactmain_departmenttablelayout);

    displayContactHeader(inflatedView,contact);
    displayCompanyInformation(inflatedView,contact);
    try {
      // Region and primary country are plain rows, since rowKind 0 matches no case in getRow. The
      // empty catch skips both rows when either call throws.
      if(!contact.getRegion().isEmpty()&&contact.getRegion()!=null){
        childTablelayout.addView(getRow("Region", contact.getRegion(),0,address));
      }
      if(!contact.getPrimary_country().isEmpty()&&contact.getPrimary_country()!=null){
        childTablelayout.addView(getRow("Primary Country", contact.getPrimary_country(),0,address));
      }

    } catch (Exception ex) {

    }
    try {
      // Each child adds two rows to the child table: its name, then its class.
      if (!contact.getChilds().isEmpty()&&contact.getChilds() != null) {
        for (Contact.Child child : contact.getChilds()) {
          childTablelayout.addView(getRow(getString(R.string.children), child.getChildname(),0,address));
          childTablelayout.addView(getRow(getString(R.string.classs), child.getChildclass(),0,address));
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }

    addressSize = contact.getAddress().size();
    emailSize = contact.getEmails().size();
    phoneSize = contact.getPhones().size();
    // Nested ternary giving the maximum of the three sizes. For example, 2 addresses, 3 emails and
    // 1 phone give 3 passes.
    fieldSize = phoneSize > (addressSize > emailSize ? addressSize : emailSize) ? phoneSize : addressSize > emailSize ? addressSize : emailSize;
    View row = null;
    // Each pass shows entry insertNumber of every list. When a list is shorter, get throws
    // IndexOutOfBoundsException inside that list's try, so only that list's rows are skipped for
    // the pass.
    while (insertNumber < fieldSize) {
      // Two modes. The per-parent mode runs when the ifParentName resource is true and the
      // category is not "Staff". Otherwise the combined mode in the else branch runs.
      if (getResources().getBoolean(R.bool.ifParentName)&&!contact.getCategory().equalsIgnoreCase("Staff")) {
        //For Parent Names
        try {
          if (contact.getAddress() != null) {
            address = contact.getAddress().get(insertNumber);
            // Students only: the first four addresses add a "Parent N" row holding street1 to the
            // four tables in turn. Indices 4 and above add no row here.
            if (contact.getCategory().equalsIgnoreCase("Students")) {
              if (insertNumber == 0) {
                childTablelayout.addView(getRow("Parent 1", address.getStreet1(), showMap ? View.GONE : View.VISIBLE, address));
              }
              if (insertNumber == 1) {
                spousetableLayout.addView(getRow("Parent 2", address.getStreet1(), showMap ? View.GONE : View.VISIBLE,address));
              }
              if (insertNumber == 2) {
                nicknameTablelayout.addView(getRow("Parent 3", address.getStreet1(), showMap ? View.GONE : View.VISIBLE,address));
              }
              if (insertNumber == 3) {
                departmentTableLayout.addView(getRow("Parent 4", address.getStreet1(), showMap ? View.GONE : View.VISIBLE,address));
              }
            }
          }
        } catch (Exception ex) {

        }
        //for Emails or Phones
        if (insertNumber == 0) {
          try {
            if (contact.getPhones() != null) {
              Contact.Phone phone = contact.getPhones().get(0);
              // When phone calls are enabled, the row is built with View.INVISIBLE and becomes
              // dialable in getRow. Otherwise View.VISIBLE gives a plain row.
              boolean callEnable = Utils.isPhoneEnabled(context);
              String number = intNatFormatting ? phone.getDisplayNumber() : formatTeleNumber(phone.getNumber());
              // The extension is shown after a space but is not part of the tag, so dialing uses
              // the bare number.
              if (!phone.getExt().isEmpty() && phone.getExt().length() > 0) {
                number = number + " " + phone.getExt();
              }
              row = getRow(phone.getType(), number, callEnable ? View.INVISIBLE : View.VISIBLE,address);
              childTablelayout.addView(row);
              // The tag can be set after getRow because the row's click handlers read it only when
              // tapped.
              row.setTag(intNatFormatting ? phone.getCallNumber() : phone.getNumber());
              // A do-not-dial row is disabled and has no listener, and onClick's enabled check
              // also stops taps on its label and number.
              if (phone.isDoNotDial()) {
                row.setEnabled(false);
                row.setClickable(false);
                row.setOnClickListener(null);
              } else {
                row.setOnClickListener(this);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          try {
            if (contact.getAddress() != null) {
              address = contact.getAddress().get(insertNumber);
              // Street1 is left out here because the "Parent N" row above already shows it. For
              // example, street2 "Apt 4", city "Springfield", state "IL" and zip "62701" give "Apt
              // 4\nSpringfield IL, 62701". If a getter throws, the text built so far is still
              // used.
              StringBuilder addressBuilder = new StringBuilder();
              try {
                if (address.getStreet2().length() > 0) {
                  addressBuilder.append(address.getStreet2());
                }
                if (address.getCity().length() > 0)
                  addressBuilder.append("\n").append(address.getCity());
                if (address.getState().length() > 0)
                  addressBuilder.append(" ").append(address.getState());
                if (address.getZipCode().length() > 0)
                  addressBuilder.append(", ").append(address.getZipCode());
              } catch (Exception ex) {
              }
              // The "Address" label never matches "parent", so getRow shows the address text
              // itself.
              childTablelayout.addView(getRow("Address", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          try {
            if (contact.getEmails() != null) {
              Contact.Email email = contact.getEmails().get(insertNumber);
              // In this mode, emails of type "other" are not shown.
              if (!email.getType().equalsIgnoreCase("other")) {
                // One row per ";"-separated address, suppressed when the whole value is "N/A". The
                // row tag holds the full unsplit string, while getRow tags the label and value
                // with the single address.
                String[] addresses = email.getEmailAddress().split(";");
                for (String emailAddress : addresses) {
                  if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                    row = getRow("Email", emailAddress, 2,address);
                    childTablelayout.addView(row);
                  }
                  row.setTag(email.getEmailAddress());
                  row.setOnClickListener(emailclicklistener);
                }
              }
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          //for Emails or Phones
          try {
            if (contact.getEmails() != null) {
              Contact.Email email = contact.getEmails().get(insertNumber);
              if (!email.getType().equalsIgnoreCase("other")) {
                String[] addresses = email.getEmailAddress().split(";");
                for (String emailAddress : addresses) {
                  if (insertNumber == 1) {
                    if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                      row = getRow("Email", emailAddress, 2, address);
                      spousetableLayout.addView(row);
                    }
                  }
                  if (insertNumber == 2) {
                    if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                      row = getRow("Email", emailAddress, 2, address);
                      nicknameTablelayout.addView(row);
                    }
                  }
                  if (insertNumber == 3) {
                    if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                      row = getRow("Email", emailAddress, 2, address);
                      departmentTableLayout.addView(row);
                    }
                  }
                  row.setTag(email.getEmailAddress());
                  row.setOnClickListener(emailclicklistener);
                }
              }
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (contact.getPhones() != null) {
              Contact.Phone phone = contact.getPhones().get(insertNumber);
              boolean callEnable = Utils.isPhoneEnabled(context);
              String number = intNatFormatting ? phone.getDisplayNumber() : formatTeleNumber(phone.getNumber());
              if (!phone.getExt().isEmpty() && phone.getExt().length() > 0) {
                number = number + " " + phone.getExt();
              }
              if(insertNumber==1) {
                row = getRow("Phone", number, callEnable ? View.INVISIBLE : View.VISIBLE, address);
                spousetableLayout.addView(row);
              }
              if(insertNumber==2) {
                row = getRow("Phone", number, callEnable ? View.INVISIBLE : View.VISIBLE, address);
                nicknameTablelayout.addView(row);
              }
              if(insertNumber==3) {
                row = getRow("Phone", number, callEnable ? View.INVISIBLE : View.VISIBLE, address);
                departmentTableLayout.addView(row);
              }
              row.setTag(intNatFormatting ? phone.getCallNumber() : phone.getNumber());
              if (phone.isDoNotDial()) {
                row.setEnabled(false);
                row.setClickable(false);
                row.setOnClickListener(null);
              } else {
                row.setOnClickListener(this);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            if (contact.getAddress() != null) {
              address = contact.getAddress().get(insertNumber);
              StringBuilder addressBuilder = new StringBuilder();
              try {
                if (address.getStreet2().length() > 0) {
                  addressBuilder.append(address.getStreet2());
                }
                if (address.getCity().length() > 0)
                  addressBuilder.append("\n").append(address.getCity());
                if (address.getState().length() > 0)
                  addressBuilder.append(" ").append(address.getState());
                if (address.getZipCode().length() > 0)
                  addressBuilder.append(", ").append(address.getZipCode());
              } catch (Exception ex) {
              }
              if(insertNumber==1)
                spousetableLayout.addView(getRow("Address", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
              if(insertNumber==2)
                nicknameTablelayout.addView(getRow("Address", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
              if(insertNumber==3)
                departmentTableLayout.addView(getRow("Address", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else {
        //Combine parent numbers
        //For addresses
        try {
          if (contact.getAddress() != null) {
            address = contact.getAddress().get(insertNumber);
            StringBuilder addressBuilder = new StringBuilder();

            try {
              if (address.getStreet1().length() > 0)
                addressBuilder.append(address.getStreet1());
              if (address.getStreet2().length() > 0) {
                addressBuilder.append("\n").append(address.getStreet2());
              }
              if (address.getCity().length() > 0 && (address.getStreet1().length() > 0 || address.getStreet2().length() > 0))
                addressBuilder.append("\n").append(address.getCity());
              else if (address.getCity().length() > 0) {
                addressBuilder.append(address.getCity());
              }
              if (address.getState().length() > 0)
                addressBuilder.append(" ").append(address.getState());
              if (address.getZipCode().length() > 0)
                addressBuilder.append(", ").append(address.getZipCode());
            } catch (Exception ex) {
            }

            if (contact.getCategory().equalsIgnoreCase("Students")) {
              // ifParentNames is a separate resource from ifParentName and only changes labels.
              // When showMap is true, group 0's "Parent" label makes getRow show the parent's name
              // instead of the address.
              if (getResources().getBoolean(R.bool.ifParentNames)) {
                if (insertNumber == 0) {
                  childTablelayout.addView(getRow("Parent", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
                }
                if (insertNumber == 1) {
                  // Each spacer is shown before its group's first row is added to the table below
                  // it.
                  findViewById(R.id.spaceview1).setVisibility(View.VISIBLE);
                  spousetableLayout.addView(getRow("Parent 1", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
                }
                if (insertNumber == 2) {
                  findViewById(R.id.spaceview2).setVisibility(View.VISIBLE);
                  nicknameTablelayout.addView(getRow("Parent 2", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
                }
                if (insertNumber == 3) {
                  findViewById(R.id.spaceview3).setVisibility(View.VISIBLE);
                  departmentTableLayout.addView(getRow("Parent 3", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
                }
              } else {
                if (insertNumber == 0)
                  childTablelayout.addView(getRow("Home Address", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
                if (insertNumber == 1)
                  spousetableLayout.addView(getRow("Parent 1", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE,address));
                if (insertNumber == 2)
                  nicknameTablelayout.addView(getRow("Parent 2", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE,address));
                if (insertNumber == 3)
                  departmentTableLayout.addView(getRow("Parent 3", addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE,address));
              }
            } else {
              // Non-students list every address in the child table, labelled by its own type.
              childTablelayout.addView(getRow(address.getType(), addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE, address));
            }

          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        //For Phones
        try {
          if (contact.getPhones() != null) {
            Contact.Phone phone = contact.getPhones().get(insertNumber);
            String number = intNatFormatting ? phone.getDisplayNumber() : formatTeleNumber(phone.getNumber());
            if (!phone.getExt().isEmpty() && phone.getExt().length() > 0) {
              number = number + " " + phone.getExt();
            }
            // Students get one "Phone" row per group in that group's table. Other categories list
            // all phones in the child table under their own types.
            if (contact.getCategory().equalsIgnoreCase("Students")) {
              if (insertNumber == 0) {
                row = getRow("Phone", number, Utils.isPhoneEnabled(context) ? View.INVISIBLE : View.VISIBLE,address);
                childTablelayout.addView(row);
              }
              if (insertNumber == 1) {
                row = getRow("Phone", number, Utils.isPhoneEnabled(context) ? View.INVISIBLE : View.VISIBLE,address);
                spousetableLayout.addView(row);
              }
              if (insertNumber == 2) {
                row = getRow("Phone", number, Utils.isPhoneEnabled(context) ? View.INVISIBLE : View.VISIBLE,address);
                nicknameTablelayout.addView(row);
              }
              if (insertNumber == 3) {
                row = getRow("Phone", number, Utils.isPhoneEnabled(context) ? View.INVISIBLE : View.VISIBLE,address);
                departmentTableLayout.addView(row);
              }
            } else {
              row = getRow(phone.getType(), number, Utils.isPhoneEnabled(context) ? View.INVISIBLE : View.VISIBLE,address);
              childTablelayout.addView(row);
            }
            row.setTag(intNatFormatting ? phone.getCallNumber() : phone.getNumber());
            if (phone.isDoNotDial()) {
              row.setEnabled(false);
              row.setClickable(false);
              row.setOnClickListener(null);
            } else {
              row.setOnClickListener(this);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        //for Emails
        try {
          if (contact.getEmails() != null) {
            Contact.Email email = contact.getEmails().get(insertNumber);
            String[] addresses = email.getEmailAddress().split(";");
            for (String emailAddress : addresses) {
              if (contact.getCategory().equalsIgnoreCase("Students")) {
                if (insertNumber == 0) {
                  if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                    row = getRow("Email", emailAddress, 2,address);
                    childTablelayout.addView(row);
                  }
                }
                if (insertNumber == 1) {
                  if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                    row = getRow("Email", emailAddress, 2, address);

                    spousetableLayout.addView(row);
                  }
                }
                if (insertNumber == 2) {
                  if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                    row = getRow("Email", emailAddress, 2, address);

                    nicknameTablelayout.addView(row);
                  }
                }
                if (insertNumber == 3) {
                  if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                    row = getRow("Email", emailAddress, 2, address);

                    departmentTableLayout.addView(row);
                  }
                }
              } else {
                // Outside the Students category, the row is built before the "N/A" check but added
                // only when the value is not "N/A". getRow relabels every email row as "Email", so
                // the type passed here does not show.
                row = getRow(email.getType(), emailAddress, 2, address);
                if (!email.getEmailAddress().equalsIgnoreCase("N/A")) {
                  childTablelayout.addView(row);
                }
              }
              row.setTag(email.getEmailAddress());
              row.setOnClickListener(emailclicklistener);
            }

          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Tables 1 to 3 are made visible after their rows are added. The child table's visibility is
      // not changed here.
      if (contact.getCategory().equalsIgnoreCase("Students")) {
        if (insertNumber == 1) {
          spousetableLayout.setVisibility(View.VISIBLE);
        }
        if (insertNumber == 2) {
          nicknameTablelayout.setVisibility(View.VISIBLE);
        }
        if (insertNumber == 3) {
          departmentTableLayout.setVisibility(View.VISIBLE);
        }
      }
      insertNumber++;
    }
    // The note is the last table filled, after every group.
    displayNoteInformation(inflatedView, contact);
  }


  protected void addToContact(Contact directoryRecord) {
    // The result of insertContact picks which toast appears; the contact is not added again on
    // failure.
    if (ContactAPI.getAPI().insertContact(getContentResolver(), directoryRecord))
      Toast.makeText(getApplicationContext(), "Contact Added!", Toast.LENGTH_SHORT).show();
    else
      Toast.makeText(getApplicationContext(), "Sorry! We are unable to add the contact", Toast.LENGTH_SHORT).show();
  }



  private void displayContactHeader(View contactView, Contact directoryRecord) {
    // With accessibility on, focus moves between the top-bar left arrow and the contact block in
    // both directions.
    if (ApplicationController.isAccessibilityEnabled()) {
      RelativeLayout contentLayout = (RelativeLayout) contactView.findViewById(R.id.directory_contactmain_contactlayout);
      Utils.enableFocus(context, contentLayout);

      leftarrow.setNextFocusDownId(R.id.directory_contactmain_contactlayout);
      leftarrow.setNextFocusRightId(R.id.directory_contactmain_contactlayout);

      contentLayout.setNextFocusUpId(R.id.common_topbar_leftarrow);
      contentLayout.setNextFocusLeftId(R.id.common_topbar_leftarrow);
    }
    final TextView tvContactName = (TextView) contactView.findViewById(R.id.directory_contactmain_tvContactName);
    TextView tvContactJob = (TextView) contactView.findViewById(R.id.directory_contactmain_tvContactJob);

    tvContactName.setText(directoryRecord.getFullName());
    List<String> infoList = new ArrayList<>();
    // Job title is shown if present, otherwise the grade. At most one entry is added, so the join
    // never adds a newline, and an empty list sets empty text.
    if (!TextUtils.isEmpty(directoryRecord.getJobTitle())) {
      infoList.add(directoryRecord.getJobTitle());
    } else if (!TextUtils.isEmpty(directoryRecord.getGrade())) {
      infoList.add(directoryRecord.getGrade());
    }
    tvContactJob.setText(TextUtils.join("\n", infoList));
    final ImageView imgContactPic = (ImageView) contactView.findViewById(R.id.directory_contactmain_imgContactPic);
    final TextView TVContactInitial = (TextView) contactView.findViewById(R.id.tvNameInitial);

    if (!TextUtils.isEmpty(directoryRecord.getImageURL())) {
      // The image is loaded as a center-cropped bitmap with the app icon as placeholder.
      // setResource draws it square when orientation is 1 and as a circle otherwise.
      Glide.with(context).load(directoryRecord.getImageURL()).asBitmap().centerCrop().placeholder(R.drawable.icon).into(new BitmapImageViewTarget(imgContactPic) {
        @Override
        protected void setResource(Bitmap resource) {
          if (directoryRecord.getOrientation() == 1) {
            imgContactPic.setImageBitmap(resource);
            imgContactPic.setBackground(null);
          } else {
            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
            circularBitmapDrawable.setCircular(true);
            imgContactPic.setImageDrawable(circularBitmapDrawable);
            imgContactPic.setBackground(null);
          }

        }
      });
      imgContactPic.setPadding(0, 0, 0, 0);
    } else if (TextUtils.isEmpty(directoryRecord.getImageURL())) {
      String fname = directoryRecord.getFirstName();
      String lname = directoryRecord.getLastName();

      // Without an image, the first letter of the first name replaces the picture. The last name
      // is tried only when the first name is empty. If the chosen name starts with a non-letter,
      // the picture view stays as it is.
      if (!TextUtils.isEmpty(fname)) {
        char nameArray[] = fname.toCharArray();
        if (Character.isLetter(nameArray[0])) {
          TVContactInitial.setVisibility(View.VISIBLE);
          TVContactInitial.setText(nameArray[0] + "");
          imgContactPic.setVisibility(View.GONE);
        }
      }else if(!TextUtils.isEmpty(lname)){
        char nameArray[] = lname.toCharArray();
        if (Character.isLetter(nameArray[0])) {
          TVContactInitial.setVisibility(View.VISIBLE);
          TVContactInitial.setText(nameArray[0] + "");
          imgContactPic.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Display this person's note in a table.
   * 
   * @param view
   *          The parent view on which to place the table.
   * @param directoryRecord
   *          The directory record to retrieve information from.
   */

  private void displayNoteInformation(View view, Contact directoryRecord) {
    TableLayout NoteTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_notetablelayout);

    // The table is hidden when the note is empty and gets one plain row otherwise. The department,
    // company, class, college, coaching, co-curricular, nickname and spouse methods below follow
    // the same pattern.
    if (directoryRecord.getNote().isEmpty()) {
      NoteTableLayout.setVisibility(View.GONE);
    } else {
      NoteTableLayout.setVisibility(View.VISIBLE);
      NoteTableLayout.addView(getRow(getString(R.string.Notes), directoryRecord.getNote(),View.VISIBLE, address));
    }
  }

  private void displayChildInformation(View view, Contact directoryRecord) {
    TableLayout ChildTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_childlayout);

    // Unlike the other display methods, a non-empty value leaves the table's visibility unchanged
    // instead of setting VISIBLE.
    if (directoryRecord.getChildren().isEmpty()) {
      ChildTableLayout.setVisibility(View.GONE);
    } else {
      ChildTableLayout.addView(getRow(getString(R.string.children), directoryRecord.getChildren(),View.VISIBLE, address));
    }
  }

  private void displayDepartmentInformation(View view, Contact directoryRecord) {
    TableLayout DepartmentTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_departmenttablelayout);

    if (directoryRecord.getDepartment().isEmpty()) {
      DepartmentTableLayout.setVisibility(View.GONE);
    } else {
      DepartmentTableLayout.setVisibility(View.VISIBLE);
      DepartmentTableLayout.addView(getRow(getString(R.string.department), directoryRecord.getDepartment(), View.VISIBLE, address));
    }
  }

  private void displayCompanyInformation(View view, Contact directoryRecord) {
    TableLayout companyTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_companytablelayout);

    if (directoryRecord.getCompany().isEmpty()) {
        companyTableLayout.setVisibility(View.GONE);
    }else {
      companyTableLayout.setVisibility(View.VISIBLE);
        companyTableLayout.addView(getRow(getString(R.string.company), directoryRecord.getCompany(),View.VISIBLE, address));
    }
  }

  private void displayClassInformation(View view, Contact directoryRecord) {
    TableLayout ClassTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_classtablelayout);

    if (directoryRecord.getClasses().isEmpty()) {
      ClassTableLayout.setVisibility(View.GONE);
    }else {
      ClassTableLayout.setVisibility(View.VISIBLE);

      ClassTableLayout.addView(getRow(getString(R.string.classs), directoryRecord.getClasses(),View.VISIBLE, address));
    }
  }
  private void displayCollegeInformation(View view, Contact directoryRecord) {
    TableLayout CollegeTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_collegetablelayout);

    if (directoryRecord.getCollege().isEmpty()) {
      CollegeTableLayout.setVisibility(View.GONE);
    }else {
      CollegeTableLayout.setVisibility(View.VISIBLE);
      CollegeTableLayout.addView(getRow(getString(R.string.college), directoryRecord.getCollege(),View.VISIBLE, address));
    }
  }
  private void displayAthleticCoachingInformation(View view, Contact directoryRecord) {
    TableLayout AthleticCoachingTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_athleticcoachingtablelayout);

    if (directoryRecord.getAthleticcoaching().isEmpty()) {
      AthleticCoachingTableLayout.setVisibility(View.GONE);
    }else {
      AthleticCoachingTableLayout.setVisibility(View.VISIBLE);
      AthleticCoachingTableLayout.addView(getRow(getString(R.string.athleticcoaching), directoryRecord.getAthleticcoaching(),View.VISIBLE, address));
    }
  }

  private void displayCocurricularInformation(View view, Contact directoryRecord) {
    TableLayout CocurricularTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_cocurriculartablelayout);

    if (directoryRecord.getCocurricular().isEmpty()) {
      CocurricularTableLayout.setVisibility(View.GONE);
    }else {
      CocurricularTableLayout.setVisibility(View.VISIBLE);
      CocurricularTableLayout.addView(getRow(getString(R.string.cocurricular), directoryRecord.getCocurricular(),View.VISIBLE, address));
    }
  }

  private void displayNickNameInformation(View view, Contact directoryRecord) {
    TableLayout NickNameTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_nicknametablelayout);

    if (directoryRecord.getNickName().isEmpty()) {
      NickNameTableLayout.setVisibility(View.GONE);
    }else {
      NickNameTableLayout.setVisibility(View.VISIBLE);
      NickNameTableLayout.addView(getRow(getString(R.string.nickname), directoryRecord.getNickName(),View.VISIBLE, address));
    }
  }

  private void displaySpouseInformation(View view, Contact directoryRecord) {
    TableLayout SpouseTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_spouselayout);

    if (directoryRecord.getSpouse().isEmpty()) {
      SpouseTableLayout.setVisibility(View.GONE);
    }else {
      SpouseTableLayout.setVisibility(View.VISIBLE);
      SpouseTableLayout.addView(getRow(getString(R.string.spouse), directoryRecord.getSpouse(),View.VISIBLE, address));
    }
  }

  private void displayWebsiteInfo(View view, Contact directoryRecord){
    TableLayout displayWebsiteInfoTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_websitelayout);
    // An empty website adds nothing and leaves the table's visibility unchanged.
    if (!TextUtils.isEmpty(directoryRecord.getWebsite())) {
      String weburl = "";
      displayWebsiteInfoTableLayout.setVisibility(View.VISIBLE);
      if (!directoryRecord.getWebsite().contains("http")) {
        weburl = "http://" + directoryRecord.getWebsite();
      }
      else{
        weburl = directoryRecord.getWebsite();
      }
      final String finalWeburl = weburl;
      // rowKind 1 matches no case in getRow, so the row is plain text. Web links come from the
      // auto-link mask, and the click handler opens a browser only if some app resolves the
      // intent.
      View rlWebsite = getRow(getString(R.string.website), weburl, 1, address);
      final TextView tvWebsite = (TextView)rlWebsite.findViewById(R.id.directory_contactrow_field_value);
      tvWebsite.setAutoLinkMask(Linkify.WEB_URLS);
      displayWebsiteInfoTableLayout.addView(rlWebsite);

      tvWebsite.setOnClickListener(v -> {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalWeburl));
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
          startActivity(browserIntent);
        }
      });
    }
  }
  private void displaycallHoursInfoInformation(View view, Contact directoryRecord) {
    TableLayout callHoursInfoTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_callHoursInfotablelayout);

    // The three fields share one table: each non-empty field adds a plain row and makes the table
    // visible, in the order additional info, holiday hours, on-call hours.
    if (!directoryRecord.getAdditionalinfo().isEmpty()) {
      callHoursInfoTableLayout.setVisibility(View.VISIBLE);
      callHoursInfoTableLayout.addView(getRow(getString(R.string.additionalinfo), directoryRecord.getAdditionalinfo(),View.VISIBLE,address));
    }
    if (!directoryRecord.getHolidayhours().isEmpty()) {
      callHoursInfoTableLayout.setVisibility(View.VISIBLE);
      callHoursInfoTableLayout.addView(getRow(getString(R.string.holidayhours), directoryRecord.getHolidayhours(), View.VISIBLE, address));
    }
    if (!directoryRecord.getOncallhours().isEmpty()) {
      callHoursInfoTableLayout.setVisibility(View.VISIBLE);
      callHoursInfoTableLayout.addView(getRow(getString(R.string.oncallhours), directoryRecord.getOncallhours(), View.VISIBLE,address));
    }
  }

  private void displayEmailInformation(View view, Contact directoryRecord) {
    TableLayout emailTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_emailtablelayout);

    if (directoryRecord.getEmails().isEmpty()) {
      emailTableLayout.setVisibility(View.GONE);
    } else {
      emailTableLayout.setVisibility(View.VISIBLE);
      // One row per email entry, with ";"-joined addresses shown on separate lines of the same
      // row. rowKind 2 makes getRow label the row "Email" whatever the type is.
      for (com.talredex.Mirivex.Directory.Model.Contact.Email email : directoryRecord.getEmails()) {
        View relativeLayout = getRow(email.getType(), email.getEmailAddress().replace(";", "\n"), 2,address);
        emailTableLayout.addView(relativeLayout);
        relativeLayout.setTag(email.getEmailAddress());
        relativeLayout.setOnClickListener(emailclicklistener);
      }
    }
  }

  /**
   * Display this person's phone numbers in a table.
   *
   * @param contactView
   *          The parent view on which to place the table.
   * @param directoryRecord
   *          The directory record to retrieve information from.
   */

  private void displayPhoneInformation(View contactView, Contact directoryRecord) {
    TableLayout phoneTableLayout = (TableLayout) contactView.findViewById(R.id.directory_contactmain_phonetablelayout);
    if (directoryRecord.getPhones().isEmpty()) {
      phoneTableLayout.setVisibility(View.GONE);
    } else {
      phoneTableLayout.setVisibility(View.VISIBLE);
      for (Contact.Phone phone : directoryRecord.getPhones()) {
        String number  = intNatFormatting ? phone.getDisplayNumber() : formatTeleNumber(phone.getNumber());
        if(!phone.getExt().isEmpty() && phone.getExt().length()>0) {
          number = number + " " + phone.getExt();
        }
        View relativeLayout = getRow(phone.getType(), number, Utils.isPhoneEnabled(context) ? View.INVISIBLE : View.VISIBLE,address);
        phoneTableLayout.addView(relativeLayout);

        // The tag holds the number to dial, without the extension shown in the text.
        String finalnumber = intNatFormatting ? phone.getCallNumber() : phone.getNumber();
        relativeLayout.setTag(finalnumber);
        if (phone.isDoNotDial()) {
          relativeLayout.setEnabled(false);
          relativeLayout.setClickable(false);
          relativeLayout.setOnClickListener(null);
        } else {
          relativeLayout.setOnClickListener(this);
        }
      }
    }
  }

  /**
   * Display this person's addresses in a table.
   *
   * @param view
   *          The parent view on which to place the table.
   * @param directoryRecord
   *          The directory record to retrieve information from.
   */
  private void displayAddressInformation(View view, Contact directoryRecord) {
    final TableLayout addressTableLayout = (TableLayout) view.findViewById(R.id.directory_contactmain_addresstablelayout);

    if (directoryRecord.getAddress().isEmpty()) {
      addressTableLayout.setVisibility(View.GONE);
    } else {
      addressTableLayout.setVisibility(View.VISIBLE);
      // The loop variable hides the address field, so getRow receives each row's own address here.
      for (Contact.Address address : directoryRecord.getAddress()) {
        StringBuilder addressBuilder = new StringBuilder();
        if (address.getStreet1().length() > 0) {
          addressBuilder.append(address.getStreet1());
          addressBuilder.append("\n");
        }
        if (address.getStreet2().length() > 0) {
          addressBuilder.append(address.getStreet2());
          addressBuilder.append("\n");
        }
        // City, state and zip are always appended with their separators. For example, street1 "1
        // Main St", empty street2, city "Springfield", state "IL" and zip "62701" give "1 Main
        // St\nSpringfield IL, 62701". All three empty give " , ".
        addressBuilder.append(address.getCity()).append(" ").append(address.getState())
            .append(", ").append(address.getZipCode());
        View relativeLayout = getRow(address.getType(), addressBuilder.toString(), showMap ? View.GONE : View.VISIBLE,address);
        addressTableLayout.addView(relativeLayout);
      }

    }
    // Runs whether or not the table was hidden above.
    Utils.enableFocusToLayout(this, addressTableLayout);
  }

  /**
   * Create and setup a row in a contact table.
   * @param type
   *          The label of the row.
   * @param contactInfo
   *          The value shown in the row.
   * @param rowKind
   *          The kind of row: 2 for email, View.INVISIBLE for phone, View.GONE for address,
   *          any other value for plain text.
   * @param address
   *          The address whose parent name may replace an address row labelled "parent".
   */
  private View getRow(String type, String contactInfo, int rowKind, Contact.Address address) {
    LayoutInflater inflater = getLayoutInflater();
    // The row is inflated without a parent, so it is not attached; every caller adds it to a table
    // itself.
    View rowView = inflater.inflate(R.layout.directory_contactdetails_row, null);
    final TextView tvType = (TextView) rowView.findViewById(R.id.input_label);
    final TextView tvContactInfo = (TextView) rowView.findViewById(R.id.directory_contactrow_field_value);

    final ImageView ivIconType = (ImageView) rowView.findViewById(R.id.ivIconType);
    if (!TextUtils.isEmpty(type)) {
      // The label's first letter is upper-cased, so "home" becomes "Home". An empty or null type
      // leaves the label as the layout sets it.
      String uppercaseType = type.substring(0, 1).toUpperCase() + type.substring(1);
      tvType.setText(uppercaseType);
    }
    tvContactInfo.setText(contactInfo);

    // `rowKind` borrows visibility values to name the kind of row. View.INVISIBLE makes a
    // dialable phone row, View.GONE makes a map-linked address row, and 2 makes an email row. Any
    // other value, such as View.VISIBLE or the 1 used for the website, gives a plain text row with
    // no click handling here.
    switch (rowKind) {
      case View.INVISIBLE:
        ivIconType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.phone_icon));
        // The label and the number dial the row's tag (the number without its extension).
        tvContactInfo.setOnClickListener(v -> onClick(rowView));
        tvType.setOnClickListener(v -> onClick(rowView));
        break;

      case View.GONE:
        ivIconType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.address_icon));
        // The row, label and value all open the map with the address text as shown.
        rowView.setOnClickListener(v -> goToMapView(contactInfo));
        tvType.setOnClickListener(v -> goToMapView(contactInfo));
        tvContactInfo.setOnClickListener(v -> goToMapView(contactInfo));
        // adding parent Names instead of addresses
        if (!TextUtils.isEmpty(type)) {
          // The substitution needs a non-empty parent name. An address with id 2 gets the label
          // "Parent 2" and shows the name, with all three map clicks removed.
          if(type.equalsIgnoreCase("parent")) {
            if (!TextUtils.isEmpty(address.getParentname())) {
              ivIconType.setVisibility(View.GONE);
              tvType.setText("Parent " + address.getId());
              tvContactInfo.setText(address.getParentname());

              tvType.setOnClickListener(null);
              tvContactInfo.setOnClickListener(null);
              rowView.setOnClickListener(null);
            }
          }
        }
        break;
      case 2:
        ivIconType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.email_icon));
        // The label and value are tagged with this row's own text, so tapping them mails just the
        // shown address or addresses.
        tvContactInfo.setTag(contactInfo);
        tvType.setTag(contactInfo);
        tvContactInfo.setOnClickListener(emailclicklistener);
        tvType.setOnClickListener(emailclicklistener);
        tvType.setText("Email");
        break;

      default:
        break;
    }
    // Long-press copies the value text. Returning false leaves the long-click unconsumed, so other
    // long-click handling can still run.
    tvContactInfo.setOnLongClickListener(v -> {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
      clipboard.setText(tvContactInfo.getText());
      Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
      return false;
    });
    return rowView;
  }

  private void goToMapView(String destinationAddress) {
    try {
      // The address text, encoded, is passed as the geo query, and the "0,0" coordinates leave the
      // location to the query. The intent is limited to the Google Maps package; if that app is missing,
      // startActivity throws and the error is only printed.
      Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(destinationAddress));
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
      mapIntent.setPackage("com.google.android.apps.maps");
      startActivity(mapIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only digits are kept, and the number is reformatted only when exactly 10 remain; any other
   * count returns the input unchanged with its original formatting.
   */
  private String formatTeleNumber(String phNumber){
    String newNumber = "";
    for (int i = 0; i < phNumber.length(); i++) {
      Character ch = phNumber.charAt(i);
      if (Character.isDigit(ch))
        newNumber += phNumber.charAt(i);
    }
    boolean ifUKLocale = getResources().getBoolean(R.bool.isnumberformatUK);
    if (newNumber.length() == 10)
      if(ifUKLocale) {
        StringBuilder strBuilder =new StringBuilder();
        strBuilder.append(newNumber);
        // UK style puts one space after the fourth digit: "0123456789" becomes "0123 456789".
        strBuilder.insert(4,' ');
        phNumber = strBuilder.toString();
      }else {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(newNumber);
        // Each insert shifts later characters, so the positions count the inserts already made.
        // "5551234567" becomes "(5551234567", then "(555)1234567", then "(555) 1234567", and
        // finally "(555) 123-4567".
        strBuilder.insert(0, '(');
        strBuilder.insert(4, ')');
        strBuilder.insert(5, ' ');
        strBuilder.insert(9, '-');
        phNumber = strBuilder.toString();
      }

    return phNumber;
  }

}
