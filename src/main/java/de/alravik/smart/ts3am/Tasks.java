/*
 * Represents one task together with its customer data, and converts it to and from an XML file
 * nested as Users > User > Tasks > Task > Customer. loadXML fills the public string fields by
 * walking the DOM tree level by level. It converts the task date from yyyy/MM/dd in the file to
 * dd.MM.yyyy in memory and records the file's absolute path in xmlFilePath. writeXML reverses
 * this, taking the file name from the target folder or from getTaskFile, and also updates
 * xmlFilePath. The static helpers build on loadXML to read one file, every .xml file of a folder,
 * or just a task ID.
 */
package de.alravik.smart.ts3am;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Tasks {

    public String CustID = "";  //ID of customer data record
    public String SureName = "";
    public String FirstName = "";
    public String Firm = "";
    public String Street = "";
    public String ZIP = "";
    public String City = "";
    public String Phone = "";
    public String Fax = "";
    public String Mobil = "";
    public String Email = "";
    public String Web = "";
    /**
     * Stored in the XML as the Customer child CRemark and output by toString under that key.
     */
    public String Remark = "";

    public String TID = "";        // task ID
    public String EmpID = "";      //ID of Employee

    /**
     * Status code kept as text; writeXML adds a label for "0", "1" and "2" and leaves the element
     * text empty for any other code.
     */
    public String State = "";
    public String TaskNumber = "";
    /**
     * Read from and written to the Title element, and output by toString as TaskTitel.
     */
    public String Titel = "";
    public String TaskRemark = "";
    /**
     * Held as dd.MM.yyyy; loadXML converts into this form and writeXML rejects anything else.
     */
    public String Date = "";
    public String MaterialRemark = "";
    public String WorkRemark = "";
    public String WorkTime = "";
    /**
     * Appears only in toString; neither loadXML nor writeXML reads or writes it.
     */
    public String FlagLocal = "";

    public String xmlFilePath = "";        //path of the loaded or written xml file

    public Tasks() {
    }


    @Override
    public String toString()
    {
        // Some keys differ from the field names: Remark goes out as CRemark, Titel as TaskTitel
        // and Date as TaskDate.
        String returnStr = "";

        returnStr += "CustID=" + this.CustID;
        returnStr += "&SureName=" + this.SureName;
        returnStr += "&FirstName=" + this.FirstName;
        returnStr += "&Firm=" + this.Firm;
        returnStr += "&Street=" + this.Street;
        returnStr += "&ZIP=" + this.ZIP;
        returnStr += "&City=" + this.City;
        returnStr += "&Phone=" + this.Phone;
        returnStr += "&Fax=" + this.Fax;
        returnStr += "&Mobil=" + this.Mobil;
        returnStr += "&Email=" + this.Email;
        returnStr += "&Web=" + this.Web;
        returnStr += "&CRemark=" + this.Remark;

        returnStr += "&TID=" + this.TID;
        returnStr += "&EmpID=" + this.EmpID;
        returnStr += "&State=" + this.State;
        returnStr += "&TaskNumber=" + this.TaskNumber;
        returnStr += "&TaskTitel=" + this.Titel;
        returnStr += "&TaskRemark=" + this.TaskRemark;
        returnStr += "&TaskDate=" + this.Date;
        returnStr += "&MaterialRemark=" + this.MaterialRemark;
        returnStr += "&WorkRemark=" + this.WorkRemark;
        returnStr += "&WorkTime=" + this.WorkTime;
        returnStr += "&FlagLocal=" + this.FlagLocal;

        return returnStr;
    }

    public String getTaskFile()
    {
        // With a known path the name is its last segment, e.g. "/a/edit/7.xml" gives "7.xml", so a
        // reloaded task keeps its file name.
        String s = "";

        //search for file name in source path
        if (!this.xmlFilePath.isEmpty()) {
            String[] splitted = this.xmlFilePath.split("/");
            s = splitted[splitted.length - 1];
        } else {

            //Compose file name
            if (Integer.parseInt(this.TID) == 0)
                s = this.Date + "_" + this.ZIP + "_" +
                        this.Street.replaceAll("[^\\w\\s]", "") + "_" + this.TID + ".xml";
            else s = this.TID + ".xml";
        }

        return s;
    }


    public static int getTaskIdFromFile(String path)
    {
        // Returns -1 for an empty path or a file that does not load; otherwise the Task ID
        // attribute is parsed as an int, which throws if that attribute was absent and TID is
        // still empty.
        int ret = -1;
        if (!path.isEmpty()) {
            Tasks nT = new Tasks();
            if (nT.loadXML(path)) ret = Integer.parseInt(nT.TID);
        }
        return ret;
    }


    public static ArrayList<Tasks> loadTasksFromFolder(String folder)
    {
        ArrayList<Tasks> retList = new ArrayList<>();
        // Only paths returned by FileOps.searchForFiles for ".xml" are tried; files that fail to
        // load are left out, so the list can be shorter than the file list.
        ArrayList<String> fList = FileOps.searchForFiles(folder, ".xml");

        for (int i = 0; i < fList.size(); i++) {
            Tasks tTask = loadTaskFromFile(fList.get(i));
            if (tTask != null) {
                retList.add(tTask);
            }
        }
        return retList;
    }



    /**
     * Returns null rather than a partly filled object when the file is missing or loadXML reports
     * failure.
     */
    public static Tasks loadTaskFromFile(String xmlfile)
    {
        File tFile = new File(xmlfile);
        if (tFile.exists()) {
            Tasks tasks = new Tasks();
            if (tasks.loadXML(xmlfile)) return tasks;
        }
        return null;
    }


    /**
     * Same result as the String overload, for callers that already hold a File.
     */
    public static Tasks loadTaskFromFile(File xmlfile)
    {
        if (xmlfile.exists()) {
            Tasks tasks = new Tasks();
            if (tasks.loadXML(xmlfile)) return tasks;
        }
        return null;
    }


    /**
     * A missing file returns false without setting xmlFilePath; only the File overload records the
     * path.
     */
    public boolean loadXML(String xmlfile)
    {
        File tFile = new File(xmlfile);
        if (tFile.exists())
            return loadXML(tFile);

        return false;
    }


    public boolean loadXML(File xmlfile)
    {
        boolean ret = true;
        // The path is recorded before parsing, so it stays set even when parsing fails and false
        // is returned.
        xmlFilePath = xmlfile.getAbsolutePath();

        Log.i("TASKS", "loading ....");

        //Create a DocumentBuilderFactory
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //Do not expand entity references
        factory.setExpandEntityReferences(false);

        //Create a DocumentBuilder
        DocumentBuilder builder;

        try {
            builder = factory.newDocumentBuilder();

            //Parse the xml file
            Document dom = builder.parse(xmlfile);
            Log.i("dom:", "parse");

            //Get document element
            Element docEle = dom.getDocumentElement();

            //Get a nodelist of elements
            NodeList nl = docEle.getElementsByTagName("Users");

            Log.i("Count Users:", String.valueOf(nl.getLength())) ;

            for(int i = 0 ; i < nl.getLength();i++)
            {
                //get the Users element
                Node el = nl.item(i);
                //get its child nodes
                NodeList subList = el.getChildNodes();

                for (int k = 0; k < subList.getLength(); k++) {

                    //get the child element
                    Node el2 = subList.item(k);

                    //get the user
                    String propName = el2.getNodeName() ;
                    Log.i("Prop Name:", propName);

                    NamedNodeMap atts = el2.getAttributes();

                    Log.i("Attr Len:", String.valueOf(atts.getLength())) ;
                    // Each attribute of each child of Users is copied into EmpID in turn, so the
                    // last one read wins; in files written by writeXML that is the User ID
                    // attribute.
                    for(int p = 0 ; p < atts.getLength();p++) {
                        Log.i("Attr Name:", atts.item(p).getNodeName()) ;
                        Log.i("Attr Val:", atts.item(p).getNodeValue()) ;
                        this.EmpID = atts.item(p).getNodeValue();
                    }

                    // Only User children are descended into; other children, such as the Firm and
                    // Name elements writeXML puts under User, are otherwise ignored.
                    if (propName.equals("User")) {
                        NodeList subList1 = el2.getChildNodes();

                        for (int l = 0; l < subList1.getLength(); l++) {
                            Node el3 = subList1.item(l);
                            String prop1Name = el3.getNodeName();
                            Log.i("Prop Name:", prop1Name);
                            if (prop1Name.equals("Tasks")) {
                                NodeList subList2 = el3.getChildNodes();

                                //Iterating through every Task
                                for (int m = 0; m < subList2.getLength(); m++) {
                                    Node el4 = subList2.item(m);
                                    String prop2Name = el4.getNodeName();
                                    Log.i("Prop Name:", prop2Name);

                                    if (prop2Name.equals("Task")) {
                                        atts = el4.getAttributes();

                                        Log.i("Attr Len:", String.valueOf(atts.getLength()));
                                        for (int p = 0; p < atts.getLength(); p++) {
                                            Log.i("Attr Name:", atts.item(p).getNodeName());
                                            Log.i("Attr Val:", atts.item(p).getNodeValue());
                                            // The last attribute of each Task becomes TID; with
                                            // several Task elements, later tasks overwrite the
                                            // values of earlier ones field by field.
                                            this.TID = atts.item(p).getNodeValue();
                                        }

                                        NodeList subList3 = el4.getChildNodes();
                                        for (int n = 0; n < subList3.getLength(); n++) {
                                            Node el5 = subList3.item(n);

                                            String subListName = el5.getNodeName();
                                            // getTextContent joins the text of the node and all
                                            // its descendants, which is why the leaf elements can
                                            // be read directly.
                                            String subListContent = el5.getTextContent();

                                            Log.i("Prop Name:", subListName);

                                            if (subListName.equals("TaskNumber"))
                                                this.TaskNumber = subListContent;
                                            else if (subListName.equals("Title"))
                                                this.Titel = subListContent;
                                            else if (subListName.equals("TDate")) {

                                                // TDate text in yyyy/MM/dd is rewritten as
                                                // dd.MM.yyyy; a value that does not parse throws
                                                // ParseException, which the outer catch turns into a
                                                // false result while fields set so far keep their
                                                // new values.
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                                Date nD = sdf.parse(subListContent);
                                                sdf = new SimpleDateFormat("dd.MM.yyyy");
                                                this.Date = sdf.format(nD);
                                            } else if (subListName.equals("TRemark"))
                                                this.TaskRemark = subListContent;
                                            else if (subListName.equals("MaterialRemark"))
                                                this.MaterialRemark = subListContent;
                                            else if (subListName.equals("WorkRemark"))
                                                this.WorkRemark = subListContent;
                                            else if (subListName.equals("WorkTime"))
                                                this.WorkTime = subListContent;
                                            else if (subListName.equals("State")) {

                                                // The State attribute (Value in written files)
                                                // becomes the code; the label text inside the
                                                // element is not read.
                                                atts = el5.getAttributes();

                                                Log.i("Attr Len:", String.valueOf(atts.getLength()));
                                                for (int p = 0; p < atts.getLength(); p++) {
                                                    Log.i("Attr Name:", atts.item(p).getNodeName());
                                                    Log.i("Attr Val:", atts.item(p).getNodeValue());
                                                    this.State = atts.item(p).getNodeValue();
                                                }
                                            } else if (subListName.equals("Customer")) {

                                                // The Customer attribute, ID in written files,
                                                // becomes CustID before the child elements are read.
                                                atts = el5.getAttributes();

                                                Log.i("Attr Len:", String.valueOf(atts.getLength()));
                                                for (int p = 0; p < atts.getLength(); p++) {
                                                    Log.i("Attr Name:", atts.item(p).getNodeName());
                                                    Log.i("Attr Val:", atts.item(p).getNodeValue());
                                                    this.CustID = atts.item(p).getNodeValue();
                                                }

                                                NodeList subList4 = el5.getChildNodes();
                                                for (int o = 0; o < subList4.getLength(); o++) {
                                                    Node el6 = subList4.item(o);
                                                    String sl4Name = el6.getNodeName();
                                                    String sl4Value = el6.getTextContent();

                                                    Log.i("Prop Name:", sl4Name);
                                                    Log.i("Prop Val:", sl4Value);

                                                    // Child names map onto fields, CRemark filling
                                                    // Remark; unknown names are skipped.
                                                    if (sl4Name.equals("SureName"))
                                                        this.SureName = sl4Value;
                                                    else if (sl4Name.equals("FirstName"))
                                                        this.FirstName = sl4Value;
                                                    else if (sl4Name.equals("Firm"))
                                                        this.Firm = sl4Value;
                                                    else if (sl4Name.equals("Street"))
                                                        this.Street = sl4Value;
                                                    else if (sl4Name.equals("City"))
                                                        this.City = sl4Value;
                                                    else if (sl4Name.equals("ZIP"))
                                                        this.ZIP = sl4Value;
                                                    else if (sl4Name.equals("Phone"))
                                                        this.Phone = sl4Value;
                                                    else if (sl4Name.equals("Fax"))
                                                        this.Fax = sl4Value;
                                                    else if (sl4Name.equals("Mobil"))
                                                        this.Mobil = sl4Value;
                                                    else if (sl4Name.equals("Email"))
                                                        this.Email = sl4Value;
                                                    else if (sl4Name.equals("Web"))
                                                        this.Web = sl4Value;
                                                    else if (sl4Name.equals("CRemark"))
                                                        this.Remark = sl4Value;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            // Any exception from builder creation, parsing or date conversion ends the walk early
            // and returns false; fields already assigned are not reset.
            ret = false;
            Log.i("Tasks::loadXML", "Error");
            err.printStackTrace();
        }

        return ret;
    }



    /**
     * Writes this task as XML into the folder at path, creating the folder if needed. Returns
     * false if the folder cannot be created, Date is not dd.MM.yyyy or serialization fails.
     */
    public boolean writeXML(String path)
    {
        boolean ret = true;

        // The trailing slash lets both the endsWith("new/") check and the later path plus file
        // name join work for paths given with or without it.
        if (!path.endsWith("/")) path += "/";

        File folder = new File(path);
        if (!folder.exists()) {
            ret = folder.mkdirs();
        }

        // Only reached as false when mkdirs fails, and then no file is created.
        if (!ret) return false;

        String xmlFileName = "";
        // In the new/ folder the name comes from FileOps.getHighestFileInFolder, e.g. a result of
        // 5 gives "5.xml"; elsewhere getTaskFile supplies it, reusing the last segment of
        // xmlFilePath when that is set.
        if (path.endsWith("new/")) {
            int highestIndex = FileOps.getHighestFileInFolder(path);
            xmlFileName = String.valueOf(highestIndex) + ".xml";
        }
        else xmlFileName = getTaskFile();

        File xmlFile = new File(path + xmlFileName);

        // Reverse of the load conversion, e.g. "01.09.2016" becomes "2016/09/01". Date must be
        // dd.MM.yyyy, or the method returns false before an existing file is touched.
        String sD;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Date nD = sdf.parse(this.Date);
            sdf = new SimpleDateFormat("yyyy/MM/dd");
            sD = sdf.format(nD);
        } catch (Exception e) {
            Log.i("Tasks::writeXML", "Error");
            e.printStackTrace();
            return false;
        }

        //write file
        try {
            // An existing file is removed and created again so the stream below starts on an empty
            // file; failures here are only logged and writing still goes on.
            if (xmlFile.exists()) FileOps.removeFile(path + xmlFileName);
            if (!xmlFile.createNewFile())
                Log.i("Tasks::writeXML", "Error:" + path + xmlFileName);
        }   catch (IOException e) {
            Log.i("Tasks::writeXML", "Error");
            e.printStackTrace();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(xmlFile);
        } catch (FileNotFoundException e) {
                Log.i("Tasks::writeXML", "Error");
                e.printStackTrace();
        }

        XmlSerializer serializer = Xml.newSerializer();
        try {

            // Updated before any output, so xmlFilePath points to the new file even when
            // serialization later fails.
            this.xmlFilePath = xmlFile.getAbsolutePath();

            serializer.setOutput(fos, "UTF-8");
            serializer.startDocument("UTF-8",true);
            // The Users > User > Tasks > Task nesting and the element names below must match what
            // loadXML walks and compares, or a reload leaves the fields empty.
            serializer.startTag("","TaskNotes");
            // DateFrom and DateTo are fixed values that loadXML never reads.
            serializer.attribute("","DateFrom","20160901");
            serializer.attribute("","DateTo","20160901");

            serializer.startTag("","Users");

            serializer.startTag("","User");
            // loadXML reads this attribute back into EmpID.
            serializer.attribute("","ID",this.EmpID);

            // This Firm and the Name below hold fixed text that loadXML skips; only the Firm
            // inside Customer carries this task's data.
            serializer.startTag("","Firm");
            serializer.text("TestFirma");
            serializer.endTag("","Firm");

            serializer.startTag("","Name");
            serializer.text("Demonstrator, Demon");
            serializer.endTag("","Name");

            serializer.startTag("","Tasks");

            serializer.startTag("","Task");
            // Read back into TID by loadXML.
            serializer.attribute("","ID",this.TID);

            serializer.startTag("","TaskNumber");
            serializer.text(this.TaskNumber);
            serializer.endTag("","TaskNumber");
            serializer.startTag("","Title");
            serializer.text(this.Titel);
            serializer.endTag("","Title");

            serializer.startTag("","TDate");
            // sD is the yyyy/MM/dd form built above, the format loadXML parses.
            serializer.text(sD);
            serializer.endTag("","TDate");

            serializer.startTag("","TRemark");
            serializer.text(this.TaskRemark);
            serializer.endTag("","TRemark");
            serializer.startTag("","MaterialRemark");
            serializer.text(this.MaterialRemark);
            serializer.endTag("","MaterialRemark");
            serializer.startTag("","WorkRemark");
            serializer.text(this.WorkRemark);
            serializer.endTag("","WorkRemark");
            serializer.startTag("","WorkTime");
            serializer.text(this.WorkTime);
            serializer.endTag("","WorkTime");

            serializer.startTag("","State");
            // The Value attribute is what loadXML reads back; the element text is only a label.
            serializer.attribute("","Value",this.State);
            if (this.State.equals("0")) {
                serializer.text("offen");
            } else if (this.State.equals("1")) {
                serializer.text("in Arbeit");
            } else if (this.State.equals("2")) {
                serializer.text("erledigt");
            }
            serializer.endTag("","State");


            serializer.startTag("","Customer");
            // Read back into CustID by loadXML.
            serializer.attribute("","ID", this.CustID);
            serializer.startTag("","SureName");
            serializer.text(SureName);
            serializer.endTag("","SureName");
            serializer.startTag("","FirstName");
            serializer.text(FirstName);
            serializer.endTag("","FirstName");
            serializer.startTag("","Firm");
            serializer.text(Firm);
            serializer.endTag("","Firm");
            serializer.startTag("","Street");
            serializer.text(Street);
            serializer.endTag("","Street");
            serializer.startTag("","City");
            serializer.text(City);
            serializer.endTag("","City");
            serializer.startTag("","ZIP");
            serializer.text(ZIP);
            serializer.endTag("","ZIP");
            serializer.startTag("","Phone");
            serializer.text(Phone);
            serializer.endTag("","Phone");
            serializer.startTag("","Fax");
            serializer.text(Fax);
            serializer.endTag("","Fax");
            serializer.startTag("","Mobil");
            serializer.text(Mobil);
            serializer.endTag("","Mobil");
            serializer.startTag("","Email");
            serializer.text(Email);
            serializer.endTag("","Email");
            serializer.startTag("","Web");
            serializer.text(Web);
            serializer.endTag("","Web");
            serializer.startTag("","CRemark");
            serializer.text(Remark);
            serializer.endTag("","CRemark");
            serializer.endTag("","Customer");

            // Tags close in the reverse order of opening so the document stays well formed.
            serializer.endTag("","Task");
            serializer.endTag("","Tasks");
            serializer.endTag("","User");

            serializer.endTag("","Users");

            serializer.endTag("","TaskNotes");
            serializer.endDocument();
            // Flushing pushes the serializer's buffered output into the stream before it is
            // closed.
            serializer.flush();
            fos.close();


        } catch (Exception e) {
            // Any serializer or I/O failure makes the method return false.
            ret = false;
            Log.i("Tasks::writeXML", "Error");
            e.printStackTrace();
        } finally {
            // Closes the file when a failure skipped the close above; closing twice does no harm.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

}
