/*
 * Adds an MDX function catalog to two tables through the given JDBC connection: t_restree holds a
 * tree of resource nodes and t_dbfunction holds one row per function. doUpgrade first creates the
 * root node "DB_FUNCTIONS.MDX函数" under "DB_FUNCTIONS" and then its eight kind nodes. It then calls
 * insertFunction for each function, which adds a tree leaf under the matching kind node and then
 * the t_dbfunction row. Both helpers look up the id before inserting and skip rows already
 * present, so a run after a partial one adds only what is missing. The first failure ends
 * doUpgrade with false, and no rows are removed here.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Upgrade step whose target version is reported by getNewVersion; the caller supplies the
 * connection and database type and reads the boolean result of doUpgrade. The type argument is
 * passed down to both helpers, but no statement in this class depends on it.
 */
public class UpgradeTask_0_0_29 extends UpgradeTask {

	public UpgradeTask_0_0_29() {

	}

	/**
	 * One logger per instance; every failure path in both helpers logs through it before returning
	 * false.
	 */
	private Logger logger = org.apache.log4j.Logger
			.getLogger(UpgradeTask_0_0_29.class);

	/**
	 * Steps run in a fixed order: the root node, then its kind nodes, then the functions grouped
	 * by kind. Each call's result is checked at once, so no later step runs after an earlier one
	 * has failed.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// Parent id for the root MDX node; it is only written to c_pid, and no node with this id
		// is created or looked up here.
		String pid = "DB_FUNCTIONS";
		String nodeId = "DB_FUNCTIONS.MDX函数";
		// The same text is passed as name and alias and the description is null. The resource type
		// "DB_FUNCTIONS" marks this as a category node rather than a function leaf, which uses
		// "DB_FUNCTION".
		if (!insertTreeNode(conn, type, nodeId, "MDX函数", "MDX函数", pid, null,
				"DB_FUNCTIONS")) {
			return false;
		}
		// From here on pid stays the root id, so all eight kind nodes become its children. They
		// must exist under these exact ids because insertFunction builds each leaf's parent as the
		// root id plus "." plus the kind, for example "DB_FUNCTIONS.MDX函数.Boolean".
		pid = nodeId;
		nodeId = "DB_FUNCTIONS.MDX函数.Boolean";
		if (!insertTreeNode(conn, type, nodeId, "Boolean", "Boolean", pid, null,
				"DB_FUNCTIONS")) {
			return false;
		}
		// Each kind node id is the root id, a dot, then the kind name, and that kind name is the
		// value the function calls below pass as their last argument.
		nodeId = "DB_FUNCTIONS.MDX函数.Dimension";
		if (!insertTreeNode(conn, type, nodeId, "Dimension", "Dimension", pid,
				null, "DB_FUNCTIONS")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Hierarchy";
		if (!insertTreeNode(conn, type, nodeId, "Hierarchy", "Hierarchy", pid,
				null, "DB_FUNCTIONS")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Level";
		if (!insertTreeNode(conn, type, nodeId, "Level", "Level", pid, null,
				"DB_FUNCTIONS")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member";
		if (!insertTreeNode(conn, type, nodeId, "Member", "Member", pid, null,
				"DB_FUNCTIONS")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric";
		if (!insertTreeNode(conn, type, nodeId, "Numeric", "Numeric", pid,
				null, "DB_FUNCTIONS")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set";
		if (!insertTreeNode(conn, type, nodeId, "Set", "Set", pid, null,
				"DB_FUNCTIONS")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String";
		if (!insertTreeNode(conn, type, nodeId, "String", "String", pid, null,
				"DB_FUNCTIONS")) {
			return false;
		}
		// Every function id follows one pattern: root id, kind, then function name, so "Is" of
		// kind "Boolean" gets "DB_FUNCTIONS.MDX函数.Boolean.Is". The last argument must match a kind
		// node created above, since insertFunction derives the leaf's parent from it, and "MDX函数"
		// is stored as c_dbtype.
		nodeId = "DB_FUNCTIONS.MDX函数.Boolean.Is";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Is",
				"?Object1? Is ?Object2?",
				"如果两个相比较的对象相等，则返回 True，否则返回 False", "MDX函数", "Boolean")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Boolean.IsAncestor";
		if (!insertFunction(conn, type, nodeId, "IsAncestor",
				"IsAncestor(?Member1?,?Member2?)",
				"如果 Member1 中指出的成员是 Member2 中指定成员的祖先，则返回 TRUE", "MDX函数",
				"Boolean")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Boolean.IsEmpty";
		if (!insertFunction(conn, type, nodeId, "IsEmpty",
				"IsEmpty(?Value Expression?)",
				"如果表达式的值为空单元值，则返回 TRUE，否则返回 FALSE", "MDX函数", "Boolean")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Boolean.IsLeaf";
		if (!insertFunction(conn, type, nodeId, "IsLeaf", "IsLeaf(?Member?)",
				"若指定成员是叶成员，返回 TRUE；否则，返回 FALSE", "MDX函数", "Boolean")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Boolean.IsSibling";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"IsSibling",
				"IsSibling(?Member1?,?Member2?)",
				"如果 Member1 中指出的成员是 Member2 中指定成员的兄弟，则返回 TRUE", "MDX函数",
				"Boolean")) {
			return false;
		}
		// Where one MDX name has several forms, the name gets a suffix such as " - Hierarchy" or "
		// - Level" to keep c_id distinct: ".Dimension.Dimension - Hierarchy" and
		// ".Dimension.Dimension - Level" become two rows. The form string, not the name, holds the
		// syntax and is stored as c_funcform and as the node alias.
		nodeId = "DB_FUNCTIONS.MDX函数.Dimension.Dimension - Hierarchy";
		if (!insertFunction(conn, type, nodeId, "Dimension - Hierarchy",
				"?Hierarchy?.Dimension", "返回包含指定层次结构的维度", "MDX函数",
				"Dimension")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Dimension.Dimension - Level";
		if (!insertFunction(conn, type, nodeId, "Dimension - Level",
				"?Level?.Dimension", "返回包含指定级别的维度", "MDX函数", "Dimension")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Dimension.Dimension - Member";
		if (!insertFunction(conn, type, nodeId, "Dimension - Member",
				"?Member?.Dimension", "返回包含指定成员的维度", "MDX函数", "Dimension")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Dimension.Dimensions - Numeric";
		if (!insertFunction(conn, type, nodeId, "Dimensions - Numeric",
				"Dimensions(?Numeric Expression?)",
				"返回多维数据集中基于零的位置是由数值表达式指定的维度", "MDX函数", "Dimension")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Dimension.Dimensions - String";
		if (!insertFunction(conn, type, nodeId, "Dimensions - String",
				"Dimensions(?String Expression?)", "返回多维数据集中名称是由字符串指定的维度",
				"MDX函数", "Dimension")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Hierarchy.Hierarchy - Level";
		if (!insertFunction(conn, type, nodeId, "Hierarchy - Level",
				"?Level?.Hierarchy", "返回包含指定级别的层次结构", "MDX函数", "Hierarchy")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Hierarchy.Hierarchy - Member";
		if (!insertFunction(conn, type, nodeId, "Hierarchy - Member",
				"?Member?.Hierarchy", "返回包含指定成员的层次结构", "MDX函数", "Hierarchy")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Level.Level - Member";
		if (!insertFunction(conn, type, nodeId, "Level - Member",
				"?Member?.Level", "返回包含指定成员的级别", "MDX函数", "Level")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.Ancestor";
		if (!insertFunction(conn, type, nodeId, "Ancestor",
				"Ancestor(?Member?, ?Level?)", "返回 Member 在指定 Level 上的祖先", "MDX函数",
				"Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.FirstChild";
		if (!insertFunction(conn, type, nodeId, "FirstChild", "?Member?.FirstChild",
				"返回 Member 的第一个子成员", "MDX函数", "Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.FirstSibling";
		if (!insertFunction(conn, type, nodeId, "FirstSibling",
				"?Member?.FirstSibling", "返回 Member 的父成员的第一个子成员", "MDX函数",
				"Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.Lag";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Lag",
				"?Member?.Lag(?Numeric Expression?)",
				"返回 Member 在其所在维度中 ?Numeric Expression? 前的成员。如果 ?Numeric Expression? 为零，则返回 ?Member?。如果 ?Numeric Expression? 为负数，则返回后面的成员。",
				"MDX函数", "Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.LastChild";
		if (!insertFunction(conn, type, nodeId, "LastChild", "?Member?.LastChild",
				"返回 Member 的最后一个子成员", "MDX函数", "Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.LastSibling";
		if (!insertFunction(conn, type, nodeId, "LastSibling",
				"?Member?.LastSibling", "返回 Member 的父成员的最后一个子成员", "MDX函数",
				"Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.Lead";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Lead",
				"?Member?.Lead(?Numeric Expression?)",
				"返回 Member 在其所在维度中 ?Numeric Expression? 后的成员。如果 ?Numeric Expression? 为零，则返回 ?Member?。如果 ?Numeric Expression? 为负数，则返回前面的成员。",
				"MDX函数", "Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.NextMember";
		if (!insertFunction(conn, type, nodeId, "NextMember",
				"?Member?.NextMember", "返回 Member 所在级别的下一个成员", "MDX函数",
				"Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.Parent";
		if (!insertFunction(conn, type, nodeId, "Parent", "?Member?.Parent",
				"返回 Member 的父成员", "MDX函数", "Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.PrevMember";
		if (!insertFunction(conn, type, nodeId, "PrevMember",
				"?Member?.PrevMember", "返回 Member 所在级别的上一个成员", "MDX函数",
				"Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Member.StrToMember";
		if (!insertFunction(conn, type, nodeId, "StrToMember",
				"StrToMember(?String Expression?)", "根据字符串表达式返回成员", "MDX函数",
				"Member")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Aggregate";
		if (!insertFunction(conn, type, nodeId, "Aggregate",
				"Aggregate(?Set?[, ?Numeric Expression?])",
				"根据成员的聚合类型，用适当的聚合函数计算 Set 中的值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Avg";
		if (!insertFunction(conn, type, nodeId, "Avg",
				"Avg(?Set?[, ?Numeric Expression?])",
				"在 Set 上对 Numeric Expression 求平均值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Count";
		// Count has four more forms below, told apart by the suffixes " - Dimensions", " -
		// Levels", " - Set" and " - Tuple".
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Count",
				"Count(?Set?[, EXCLUDEEMPTY | INCLUDEEMPTY])",
				"返回集合中的单元数。分别使用 ExcludeEmpty 或 IncludeEmpty 标志来排除或包含空单元",
				"MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Count - Dimensions";
		if (!insertFunction(conn, type, nodeId, "Count - Dimensions",
				"Dimensions.Count", "多维数据集中的维度数", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Count - Levels";
		if (!insertFunction(conn, type, nodeId, "Count - Levels",
				"?Dimension?|?Hierarchy?.Levels.Count",
				"返回 Dimension 或 Hierarchy 中的级别数", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Count - Set";
		if (!insertFunction(conn, type, nodeId, "Count - Set", "?Set?.Count",
				"返回 Set 中的单元数", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Count - Tuple";
		if (!insertFunction(conn, type, nodeId, "Count - Tuple", "?Tuple?.Count",
				"返回 Tuple 中的维度数", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.DistinctCount";
		if (!insertFunction(conn, type, nodeId, "DistinctCount",
				"DistinctCount(?Set?)", "返回 Set 中非重复、非空元组的数目。", "MDX函数",
				"Numeric")) {
			return false;
		}
		// Iif is registered again under String further down. The kind segment of the id keeps the
		// two rows apart: ".Numeric.Iif" and ".String.Iif".
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Iif";
		if (!insertFunction(conn, type, nodeId, "Iif",
				"Iif(?Logical Expression?, ?Numeric Expression1?,  ?Numeric Expression2?)",
				"如果 Logical Expression 取值为 TRUE，则此函数返回 Numeric Expression1；否则返回 Numeric Expression2",
				"MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Max";
		if (!insertFunction(conn, type, nodeId, "Max",
				"Max(?Set?[, ?Numeric Expression?])",
				"在 Set 上对 Numeric Expression 求最大值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Median";
		if (!insertFunction(conn, type, nodeId, "Median",
				"Median(?Set?[, ?Numeric Expression?])",
				"在 Set 上对 Numeric Expression 求中值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Min";
		if (!insertFunction(conn, type, nodeId, "Min",
				"Min(?Set?[, ?Numeric Expression?])",
				"在 Set 上对 Numeric Expression 求最小值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.StrToValue";
		if (!insertFunction(conn, type, nodeId, "StrToValue",
				"StrToValue(?String Expression?)",
				"将 String Expression 字符串表达式转换成数值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Numeric.Value";
		if (!insertFunction(conn, type, nodeId, "Value", "?Member?.Value",
				"返回在 Member （度量）的值", "MDX函数", "Numeric")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.AddCalculatedMembers";
		if (!insertFunction(conn, type, nodeId, "AddCalculatedMembers",
				"AddCalculatedMembers(?Set?)",
				"将计算成员添加到 Set 后，返回新生成的集合", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.AllMembers - Hierarchy";
		if (!insertFunction(conn, type, nodeId, "AllMembers - Hierarchy",
				"?Hierarchy?.AllMembers", "返回 Hierarchy 的所有成员的集合，包括计算成员",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.AllMembers - Level";
		if (!insertFunction(conn, type, nodeId, "AllMembers - Level",
				"?Level?.AllMembers", "返回 Level 的所有成员的集合，包括计算成员", "MDX函数",
				"Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Ancestors - Distance";
		if (!insertFunction(conn, type, nodeId, "Ancestors - Distance",
				"Ancestors(?Member?, ?Distance?)",
				"返回 Member 向上 Numeric Expression 个级别的祖先和祖先的所有兄弟成员",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Ancestors - Level";
		if (!insertFunction(conn, type, nodeId, "Ancestors - Level",
				"Ancestors(?Member?, ?Level?)",
				"返回 Member 在指定 Level 上的祖先和祖先的所有兄弟成员", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Ascendants";
		if (!insertFunction(conn, type, nodeId, "Ascendants", "Ascendants(?Member?)",
				"返回 Member 的所有祖先组成的集合", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.BottomCount";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"BottomCount",
				"BottomCount(?Set?, ?Count?[, ?Numeric Expression?])",
				"从 Set 底端开始，返回 Count 数目的项组成的新集合。可以选择先用 Numeric Expression 对Set进行排序。",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Children";
		if (!insertFunction(conn, type, nodeId, "Children", "?Member?.Children",
				"返回 Member 的所有子成员", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Crossjoin";
		if (!insertFunction(conn, type, nodeId, "Crossjoin",
				"Crossjoin(?Set1?, ?Set2?)", "返回两个集合的交叉乘积", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Descendants - Distance";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Descendants - Distance",
				"Descendants(?Member?,?Distance?[, ?Desc_flags?])",
				"返回 Member 在 Distance 上的后代集合。可以用 Desc_flags 选择包含或不包含其它级别上的后代",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Descendants - Level";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Descendants - Level",
				"Descendants(?Member?[, ?Level?[, ?Desc_flags?]])",
				"返回 Member 在 Level 上的后代集合。可以用 Desc_flags 选择包含或不包含其它级别上的后代",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Except";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Except",
				"Except(?Set1?, ?Set2?[, ALL])",
				"返回 Set1 和 Set2 之间不同的项组成的集合。如果指定了 ALL，结果中将保留重复项",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Filter";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Filter",
				"Filter(?Set?, ?Search Condition?)",
				"返回根据 Search Condition 对 Set 进行筛选所得到的集合", "MDX函数",
				"Set")) {
			return false;
		}
		// Generate also appears under String with a different form and description. As with Iif,
		// the two ids differ only in their kind segment.
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Generate";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Generate",
				"Generate(?Set1?, ?Set2?[, ALL])",
				"将 Set2 应用于 Set1 的每个成员，然后用 union 运算合并所得的集合。如果指定了 ALL，结果中将保留重复项",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Head";
		if (!insertFunction(conn, type, nodeId, "Head",
				"Head(?Set?[, ?Numeric Expression?])", "返回 Set 中的前 Numeric Expression 个成员。",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Hierarchize";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Hierarchize",
				"Hierarchize(?Set?[, POST])",
				"对 Set 的成员按自然顺序排序。如果指定了 Post，则原集合中已有的排序会失效；否则原集合中的以后排序优先生效",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Intersect";
		if (!insertFunction(conn, type, nodeId, "Intersect",
				"Intersect(?Set1?, ?Set2?[, ALL])",
				"返回 Set1 和 Set2 的交集。如果指定了 ALL ，则重复的项会被保留", "MDX函数",
				"Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Members - Dimemsion";
		if (!insertFunction(conn, type, nodeId, "Members - Dimemsion",
				"?Dimension?.Members", "返回 Dimemsion 的所有成员的集合", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Members - Hierarchy";
		if (!insertFunction(conn, type, nodeId, "Members - Hierarchy",
				"?Hierarchy?.Members", "返回 Hierarchy 的所有成员的集合", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Members - Level";
		if (!insertFunction(conn, type, nodeId, "Members - Level",
				"?Level?.Members", "返回 Level 的所有成员的集合", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.NameToSet";
		if (!insertFunction(conn, type, nodeId, "NameToSet",
				"NameToSet(?Member Name?)", "根据字符串表达式返回包含单个成员的集合", "MDX函数",
				"Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Order";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Order",
				"Order(?Set?, {?String Expression? | ?Numeric Expression?}[, ASC | DESC | BASC | BDESC])",
				"按 String Expression 或者 Numeric Expression 对Set进行排序",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Siblings";
		if (!insertFunction(conn, type, nodeId, "Siblings", "?Member?.Siblings",
				"返回 Member 的兄弟，包括 Member 本身", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Subset";
		if (!insertFunction(conn, type, nodeId, "Subset",
				"Subset(?Set?, ?Start?[, ?Count?])",
				"从 Set 中的 Start 位置开始，返回 Count 个项组成的新集合", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Tail";
		if (!insertFunction(conn, type, nodeId, "Tail", "Tail(?Set?[, ?Count?])",
				"返回 Set 中后面 Count 个元素", "MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.TopCount";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"TopCount",
				"TopCount(?Set?, ?Count?[, ?Numeric Expression?])",
				"从 Set 顶端开始，返回 Count 数目的项组成的新集合。可以选择先用 Numeric Expression 对Set进行排序。",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.Set.Union";
		if (!insertFunction(conn, type, nodeId, "Union",
				"Union(?Set1?, ?Set2?[, ALL])", "返回 Set1 和 Set2 的 union 运算结果",
				"MDX函数", "Set")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Generate";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Generate",
				"Generate(?Set?, ?String Expression?[, ?Delimiter?])",
				"将 String Expression 应用于 Set 的每个成员，然后将结果用Delimiter串联成返回字符串",
				"MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Iif";
		if (!insertFunction(
				conn,
				type,
				nodeId,
				"Iif",
				"Iif(?Logical Expression?, ?String Expression1?,  ?String Expression2?)",
				"如果 Logical Expression 取值为 TRUE，则此函数返回 String Expression1；否则返回 String Expression2",
				"MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.MemberToStr";
		if (!insertFunction(conn, type, nodeId, "MemberToStr",
				"MemberToStr(?Member?)", "把 Member 转换成字符串表达式", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Name - Dimension";
		if (!insertFunction(conn, type, nodeId, "Name - Dimension",
				"?Dimension?.Name", "返回维度的名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Name - Hierarchy";
		if (!insertFunction(conn, type, nodeId, "Name - Hierarchy",
				"?Hierarchy?.Name", "返回层次结构的名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Name - Level";
		if (!insertFunction(conn, type, nodeId, "Name - Level", "?Level?.Name",
				"返回级别的名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Name - Member";
		if (!insertFunction(conn, type, nodeId, "Name - Member", "?Member?.Name",
				"返回成员的名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.Properties";
		if (!insertFunction(conn, type, nodeId, "Properties",
				"?Member?.Properties(?String Expression?)",
				"返回 Member 的 String Expression 属性的属性值", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.SetToStr";
		if (!insertFunction(conn, type, nodeId, "SetToStr", "SetToStr(?Set?)",
				"把 Set 转换成字符串表达式", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.TupleToStr";
		if (!insertFunction(conn, type, nodeId, "TupleToStr",
				"TupleToStr(?Tuple?)", "把 Tuple 转换成字符串表达式", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.UniqueName - Dimension";
		if (!insertFunction(conn, type, nodeId, "UniqueName - Dimension",
				"?Dimension?.UniqueName", "返回维度的唯一名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.UniqueName - Hierarchy";
		if (!insertFunction(conn, type, nodeId, "UniqueName - Hierarchy",
				"?Hierarchy?.UniqueName", "返回层次结构的唯一名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.UniqueName - Level";
		if (!insertFunction(conn, type, nodeId, "UniqueName - Level",
				"?Level?.UniqueName", "返回级别的唯一名称", "MDX函数", "String")) {
			return false;
		}
		nodeId = "DB_FUNCTIONS.MDX函数.String.UniqueName - Member";
		if (!insertFunction(conn, type, nodeId, "UniqueName - Member",
				"?Member?.UniqueName", "返回成员的唯一名称", "MDX函数", "String")) {
			return false;
		}
		// Reached only when every node and function was either inserted or already present.
		return true;
	}

	/**
	 * Adds one function. If a t_dbfunction row with functionId already exists, it returns true at
	 * once and does not check or create the tree node. Otherwise it creates the tree node first
	 * and then the t_dbfunction row. Returns false when the lookup query, the tree node or the
	 * final insert fails.
	 */
	private boolean insertFunction(Connection conn, DBType type,
			String functionId, String functionName, String funForm,
			String funDesc, String dbType, String funckind) {
		// Declared outside the try blocks so the finally blocks can close them. ps is reused for
		// the insert statement once the lookup statement has been closed.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// "select 1" only tests whether a row with this c_id exists; no column values are
			// read.
			String selectSql = "select 1 from t_dbfunction where c_id = ?";
			ps = conn.prepareStatement(selectSql);
			ps.setString(1, functionId);
			rs = ps.executeQuery();
			if (rs.next()) {
				// Returning here still runs the finally block, so the lookup statement and result
				// set are closed before an existing function is reported as success.
				return true;
			}
		} catch (SQLException ex) {
			// The message names this class's package and the target version from getNewVersion,
			// giving text like "... to 0.0.30 fail.". The exception is passed so its stack trace
			// is logged.
			logger.error(
					"Upgrade module0.0.29 '"
							+ this.getClass().getPackage().getName()
							+ "' to " + getNewVersion() + " fail.", ex);
			// Returns before the tree node and insert steps, so a failed lookup leaves both tables
			// untouched by this call.
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
					// Ignore the rs close exception.
				}
			}
			// Closed here, before the tree node call, so this method holds no open statement while
			// insertTreeNode opens its own.
			closePreparedStatement(ps);
		}
		// The tree parent is built from funckind. For example, funckind "Set" gives
		// "DB_FUNCTIONS.MDX函数.Set". The tree node stores funForm as its alias and funDesc as its
		// description, with resource type "DB_FUNCTION", while category nodes use "DB_FUNCTIONS".
		if (!insertTreeNode(conn, type, functionId, functionName, funForm, "DB_FUNCTIONS.MDX函数."
				+ funckind, funDesc, "DB_FUNCTION")) {
			// A failed tree node stops before the t_dbfunction insert, so no function row is
			// written without its leaf. The leaf can still remain without a function row if the
			// later insert fails.
			return false;
		}
		try {
			// Column order matches the parameter indexes below: c_id, name, form, description,
			// database type, kind.
			String insertSql = "insert into t_dbfunction(c_id, c_funcname, c_funcform, c_funcdesc, c_dbtype, c_funckind) values(?, ?, ?, ?, ?, ?)";
			ps = conn.prepareStatement(insertSql);
			ps.setString(1, functionId);
			ps.setString(2, functionName);
			ps.setString(3, funForm);
			ps.setString(4, funDesc);
			ps.setString(5, dbType);
			ps.setString(6, funckind);
			// The affected-row count is not read; only an SQLException turns this step into a
			// false result.
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error(
					"Upgrade module0.0.29 '"
							+ this.getClass().getPackage().getName()
							+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		} finally {
			// Runs on both the success and failure paths, closing the insert statement.
			closePreparedStatement(ps);
		}
		return true;
	}

	/**
	 * Inserts one resource-tree node unless a node with resId already exists. A failing lookup or
	 * insert returns false.
	 */
	private boolean insertTreeNode(Connection conn, DBType type, String resId,
			String resName, String resAlias, String pid, String resDesc,
			String resType) {
		// Same lookup-then-insert scheme as insertFunction, but against t_restree keyed by
		// c_resid.
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String selectSql = "select 1 from t_restree where c_resid = ?";
			ps = conn.prepareStatement(selectSql);
			ps.setString(1, resId);
			rs = ps.executeQuery();
			if (rs.next()) {
				// An existing node counts as success and its columns are left as they are, so a
				// rerun never updates its name, alias, parent or description.
				return true;
			}
		} catch (SQLException ex) {
			logger.error(
					"Upgrade module0.0.29 '"
							+ this.getClass().getPackage().getName()
							+ "' to " + getNewVersion() + " fail.", ex);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
					// Ignore the rs close exception.
				}
			}
			closePreparedStatement(ps);
		}
		try {
			// Ten columns; c_order and c_perm get fixed values instead of arguments.
			String insertSql = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(insertSql);
			ps.setString(1, resId);
			ps.setString(2, resName);
			ps.setString(3, resAlias);
			ps.setString(4, pid);
			ps.setString(5, resType);
			// Every node inserted here gets order 0, so all siblings share the same c_order value.
			ps.setInt(6, 0);
			// Each node gets the same permissions XML, with inherited set to true and user ADMIN.
			ps.setString(
					7,
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Permissions inherited=\"true\" user=\"ADMIN\" version=\"1.0\"/>");
			// Category nodes pass null here; function leaves pass the function description.
			ps.setString(8, resDesc);
			// Created and last-modified times come from two separate clock reads, so they can
			// differ by a millisecond or so.
			ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			ps.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			// This catch takes any Exception, not only SQLException, so a runtime error while
			// binding or executing is also logged and returned as false.
			logger.error(
					"Upgrade module0.0.29 '"
							+ this.getClass().getPackage().getName()
							+ "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			// rs still refers to the lookup result set closed above. Under JDBC, closing an
			// already closed ResultSet has no effect, and the call is wrapped so it cannot change
			// the result.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
					// Ignore the rs close exception.
				}
			}
			closePreparedStatement(ps);
		}
	}

	/**
	 * Swallows SQLException from close, so a failed close never changes a helper's return value. A
	 * null statement, as when prepareStatement threw, is skipped.
	 */
	private void closePreparedStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException ign) {
				// ignore exception.
			}
		}
	}

	/**
	 * Target version of this task; besides being reported to the caller, it appears in every
	 * failure log message.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.30";
	}

}
