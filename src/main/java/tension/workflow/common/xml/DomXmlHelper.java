/*
 * Static dom4j helpers that build XML trees and flatten parsed XML into maps. The build side
 * starts from getDocument and createDocumentXmlFormString, then grows the tree with addNodeElement
 * and addAttributeList, each adding one element under a parent and filling it from an ordered map.
 * The parse side, analyticalXml, either walks an XML string recursively and keeps each leaf
 * element's name and text, or reads a classpath resource whose second-level elements hold
 * name/value pairs. The static elementName remembers the last leaf recorded and is shared by every
 * call, which is why analyticalXml is synchronized and resets it before parsing.
 */
package tension.workflow.common.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import tension.workflow.common.isnull.StringUtils;

@SuppressWarnings("all")
public class DomXmlHelper {
	/**
	 * fromType codes for analyticalXml: XMLSTR parses the argument as XML text, while XMLPATH,
	 * like any other value, treats it as a classpath resource name.
	 */
	public static final int XMLSTR = 1;
	public static final int XMLPATH = 2;
	
	/**
	 * Name of the element most recently recorded by addElementText; a leaf with the same name as
	 * the one just before it has its text appended to the existing entry instead of replacing it.
	 */
	private static String elementName="";
	/**
	 *获得document
	 *@return
	 */
	public static Document getDocument(){
		return DocumentHelper.createDocument();
	}
	
	/**
	 * 生成xml根节点
	 * @param document
	 * @param eleXmlName
	 * @param namesSpace
	 * @param httpName
	 * @return
	 */
	public static  org.dom4j.Element createDocumentXmlFormString(Document document,String eleXmlName,String namesSpace,String httpName){
		// Returns null when eleXmlName is empty or null, so callers must check before adding
		// children; the namespace is declared only when namesSpace is given, with httpName as its
		// URI.
		org.dom4j.Element element=null;
		if(!StringUtils.isEmptyOrNull(eleXmlName)){
			element = document.addElement(eleXmlName);
			if(!StringUtils.isEmptyOrNull(namesSpace))
			element.addNamespace(namesSpace, httpName);
		}
		return element;
	}
	
	/**
	 * Adds a child named newNodeStr under root, with text when given, and returns that child; when
	 * the name is empty or null nothing is added and root itself is returned, so the caller's
	 * children land on the parent.
	 */
	private static org.dom4j.Element addElement(String newNodeStr,String text,org.dom4j.Element root){
		org.dom4j.Element newNode=null;
		if(!StringUtils.isEmptyOrNull(newNodeStr)){
			newNode =root.addElement(newNodeStr);
			if(!StringUtils.isEmptyOrNull(text))
				newNode.addText(text);
			root=newNode;
		}
		return root;
	}
	
	/**
	 * 创建Dom类型xml节点
	 * @param newNodeStr 新节点元素名字
	 * @param text 节点文件值
	 * @param doc 根节点
	 * @param map 子节点名字和内容
	 * @return
	 */
	public static org.dom4j.Element addNodeElement(String newNodeStr,String text,Element doc,LinkedHashMap<String,Object> map){
		org.dom4j.Element newNode=null;
		newNode=addElement(newNodeStr, text, doc);
		// Each entry becomes a child element named by the key, with String.valueOf of the value as
		// its text, in the map's insertion order; e.g. {code=7, name=a} under <item> gives
		// <item><code>7</code><name>a</name></item>, and a null value becomes the text "null".
		if(!StringUtils.isEmptyOrNull(map)){
			Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {  
			Map.Entry<String, Object> entry = it.next();
			Object key = entry.getKey();
			Object value =entry.getValue();
			org.dom4j.Element addElement = newNode.addElement((String) key);
			addElement.setText(String.valueOf(value));
			} 
			return newNode;
		}else{
			return newNode;
		}
	}
	
	/**
	 * Like addNodeElement, but each map entry becomes an attribute of the new element; values are
	 * cast to String, so a non-String value throws ClassCastException.
	 */
	public static org.dom4j.Element addAttributeList(String newNodeStr,String text,Element doc,LinkedHashMap<String,Object> map){
		org.dom4j.Element newNode=null;
		newNode=addElement(newNodeStr, text, doc);
		if(!StringUtils.isEmptyOrNull(map)){
			Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {  
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			String value =(String) entry.getValue();
			newNode.addAttribute(key, value);
			} 
			return newNode;
		}else{
			return newNode;
		}
	}
	
	/**
	 * Shorthand for addNodeElement with no text on the new element.
	 */
	public static org.dom4j.Element addNodeElement(String newNodeStr,Element doc,LinkedHashMap<String,Object> map){
		return addNodeElement(newNodeStr,null,doc, map);
	}
	/**
	 * 解析xml 返回键值对的xml节点集合
	 * @param xmlStrOrPath fromType 1 解析xml字符串 其他 解析xml路径地址 
	 * @return
	 */
	public static synchronized Map<String,Object> analyticalXml(String xmlStrOrPath,int fromType){
		Map<String,Object> map=new HashMap<String, Object>();
		// Reset before each parse so a name left over from an earlier call cannot make the first
		// leaf merge into a stale entry.
		elementName="";
		org.dom4j.Document doc=null;
		SAXReader saxReader = new SAXReader();
		// 不加载外部实体
		saxReader.setEntityResolver(new EntityResolver() {
			// Every external entity resolves to an empty source, so nothing outside the given XML
			// is fetched.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			// String branch: every leaf in the tree goes into map keyed by element name; e.g.
			// <response><head><result>0</result></head><body>x</body></response> gives {result=0,
			// body=x}.
			if(fromType==XMLSTR){
				StringReader reader = new StringReader(xmlStrOrPath);
				doc=saxReader.read(new InputSource(reader));
				Element ele = doc.getRootElement();//获得根节点
				convertDocToMap(ele,map);
				
			}else{
				URL url =DomXmlHelper.class.getClassLoader().getResource(xmlStrOrPath);
				// Resource branch: the map from setDocValueMap replaces the empty one created
				// above.
				map=setDocValueMap(saxReader.read(new File(url.getPath())));
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * 解析xml 返回键值对的xml节点集合
	 * @param doc
	 * @return
	 */
	private static Map<String,Object> setDocJiedianMap(Document doc){
		// Flattens the lower levels: each grandchild of the root adds its text and attributes to
		// map, and each great-grandchild adds its text to map and its attributes as a separate map
		// in list.
		Map<String, Object> map = new HashMap<String, Object>();
		 Element ele = doc.getRootElement();//获得根节点
		 Iterator it = ele.elementIterator();
		 List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
		 while(it.hasNext()){//第一次循环 <users>.<products>
			 Element element = (Element) it.next();
		       Iterator ite = element.elementIterator();
		       while(ite.hasNext()){//第二次循环 <user>.<product>
		    	   Element element2 = (Element) ite.next();
		    	   addElementText(element2, map);//获取节点名称和节点内容
		    	   addAttributes(element2, map);//获取元素属性
		    	   Iterator iter = element2.elementIterator();
		    	   while(iter.hasNext()){//第三次循环
	    			   Element element3 = (Element) iter.next();
	    			   addElementText(element3, map);
	    			   addAttributesListMap(element3, list);
		    	   }
	    	   }
		  }
		// subUsers is stored only when at least one great-grandchild of the root was seen.
		if(!StringUtils.isEmptyOrNull(list)&&list.size()!=0)
		 map.put("subUsers", list);
		return map;
	}
	
	
	private static Map<String,Object> setDocValueMap(Document doc){
		// Reads each child of the root as a pair: the text of its first sub-element is the key and
		// the text of its last is the value; e.g. <entry><k>timeout</k><v>30</v></entry> gives
		// timeout=30, and a later entry with the same key overwrites it.
		Map<String, Object> map = new HashMap<String, Object>();
		 Element ele = doc.getRootElement();//获得根节点
		 Iterator it = ele.elementIterator();
		 List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
		 while(it.hasNext()){//第一次循环 <users>.<products>
			 Element element = (Element) it.next();
			 Iterator ite = element.elementIterator();
			 String name="";
			 String value="";
			 int i=0;
		       while(ite.hasNext()){
		    	   i++;
		    	   Element element2 = (Element) ite.next();
		    	   if(i==1){
		    		   name= element2.getText();
		    	   }else{
		    		   value=element2.getText();
		    	   }
		    	  
		       }
		       map.put(name,value);
		}
		return map;
	}
	
	/**
	 * 组装xml 节点和节点内容映射
	 * @param element
	 * @param map
	 */
	private static void addElementText(Element element,Map<String,Object> map){
		String name=element.getName();
		String text=element.getText();
		System.out.println(name+":"+text);
		// Same-named leaves that arrive one after another are joined with the {$} separator, e.g.
		// <id>1</id><id>2</id> gives id=1{$}2; a repeat with another name in between overwrites
		// the earlier value instead.
		if(elementName.equals(name)){
			String val=map.get(name).toString();
			map.remove(name);
			map.put(name, val+"{$}"+text);
		}else{
			map.put(name, text);
		}
		elementName=name;
	}
	
	/**
	 * 组装xml标签属性
	 * @param element
	 * @param map
	 */
	private static void addAttributes(Element element,Map<String,Object> map){
		 // Copies every attribute of element into map by name; an attribute whose name is already
		 // a key overwrites that entry.
		 List attributes = element.attributes();
	       for(int i=0;i<attributes.size();i++){
	    	   Attribute att = (Attribute) attributes.get(i);
	    	   String name=att.getName();
	    	   String value=att.getValue();
	    	   System.out.println(name+":"+value);
	    	   map.put(name, value);
	       }
	}
	
	/**
	 * 组装xml标签属性集合
	 * @param element
	 * @param list
	 */
	private static void addAttributesListMap(Element element,List<Map<String,Object>> list){
		// Each element gets its own attribute map, so same-named attributes on sibling elements
		// stay separate in list.
		Map<String,Object> maps=new HashMap<String, Object>();
		addAttributes(element, maps);
		list.add(maps);
	}
	
	/**
	 * 获得评估指标Map
	 * @return
	 */
	public static List<Map<String,String>> getAssessRuleMap(){
		// Reads the assessIndex-RuleType.xml classpath resource and returns one map per child of
		// the root, mapping each grandchild's name to its text; same-named grandchildren keep only
		// the last text.
		SAXReader saxReader = new SAXReader();
		Document doc=null;
		try {
			doc=saxReader.read(new FileInputStream(DomXmlHelper.class.getClassLoader().getResource("assessIndex-RuleType.xml").getPath()));
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// doc stays null when either read fails; in that case an empty list is returned instead of
		// walking the tree.
		if (doc == null) {
			return new ArrayList<Map<String, String>>();
		}
		 Element ele = doc.getRootElement();//获得根节点
		 Iterator it = ele.elementIterator();
		 List<Map<String, String>> list=new ArrayList<Map<String, String>>();
		 while(it.hasNext()){//第一次循环 <users>.<products>
			 Element element = (Element) it.next();
		       Iterator iterator = element.elementIterator();
		       Map<String,String> map=new HashMap<String,String>();
			       while(iterator.hasNext()){//第二次循环 <user>.<product>
			    	   Element eles = (Element) iterator.next();
			    	   map.put(eles.getName(), eles.getText());
			    	  }
			       list.add(map);
		       }
		 return list;
		}
	
	/**
	 * Manual check: parses a sample response string, prints its body text, then prints a built
	 * sample element.
	 */
	public static void main(String[] args) {
			StringBuffer str=new StringBuffer();
			str.append("<?xml version='1.0' encoding='UTF-8'?>");
			str.append("<response><head><result>0</result></head><body>[{'wfActivityVo':{'timeLimit':'40','isTranspire':'0','wfVersionId':'6e7d4dd9e8044eb69d563d524d891c8e','jobType':'','combineact':'','returnResponseIble':'','returnActivityId':'','isMultiple':'1','branchid':'f1e13515d551432bb39e6924bfe4e6ae','returnActivityName':'','isMust':'0','actType':'5','id':'ceb8a8fae72f45819319b57e710b67de','ruleType':'2','returnResponseIbleName':'','allowReturn':'0','identification':'1d3a47c4450c1c886981e269284b135d','description':'','isCombine':'0','name':'1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd','isLoop':'0','tranSpireact':''},'userList':[{'id':'947178deb6da44409ff83a76da6a2b71','name':'user123'},{'id':'947178deb6da44409ff83a76da6a2b7d','name':'demo123'}]}]</body></response>");
			Map<String,Object> map=analyticalXml(str.toString(),XMLSTR);
		
			System.out.println(map.get("body"));
		
		createApplicationConfigXML();
	}
 
    /**
     * Builds a small tree, a root with a comment, a request child with three attributes, and a pro
     * grandchild with two attributes and text, and prints only the pro element's XML.
     */
    public static void createApplicationConfigXML(){
        //创建document对象
    	org.dom4j.Document document=DocumentHelper.createDocument();
        //创建根节点并添加到document对象中
    	org.dom4j.Element rootElement=document.addElement("root");
        //添加注释
    	rootElement.addComment("这个一个注释");
        //创建子节点并添加属性，添加到根节点下
    	org.dom4j.Element reRequestElement=rootElement.addElement("request");
    	reRequestElement.addAttribute("type", "cat");
    	reRequestElement.addAttribute("flow", "tong");
    	reRequestElement.addAttribute("time", "2009");
       //再创建一个子节点并添加属性，添加到request节点下
    	org.dom4j.Element proElement=reRequestElement.addElement("pro");
    	proElement.addAttribute("type", "att");
    	proElement.addAttribute("name","附件");
    	//设置节点的内容
    	proElement.addText("测试哈子");
        System.out.println(proElement.asXML() );
    }	
 

	/**
	 * Depth-first walk: an element with children recurses into each child in order, and its own
	 * text is not recorded; a leaf records its name and text through addElementText. For a leaf
	 * the size is zero, so the loop ends after its single pass.
	 */
	private static void convertDocToMap(org.dom4j.Element ele,
			Map<String, Object> map) {
			if(ele.elements()!=null){
				int i=0;
				// 至少执行一次，叶子节点时记录节点名称和内容
				do{
					if(ele.elements().size()>0){
						convertDocToMap(ele.elements().get(i),map);
					}else{
						addElementText(ele, map);//获取节点名称和节点内容
					}
					i++;
				}while(i<ele.elements().size());
			}
	}
	
		
}
