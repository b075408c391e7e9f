/*
 * Exercises categories and process definitions through the REST API. A category used by a
 * definition cannot be deleted. A definition is saved, given XML, checked at deploy time and then
 * protected from deletion. Suspending a definition or an instance blocks work until it is
 * reactivated. Each test creates its own categories and unique keys, so tests sharing the tenant
 * do not see each other's data.
 */
package com.dortera;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 类别、流程定义、部署、挂起/激活
 */
class DefinitionTest extends ServerTestSupport {

    @Test
    void categoryIsRefusedForDeleteWhileADefinitionUsesIt() {
        // The create endpoint returns the new id as data. The JSON number may arrive as Integer or
        // Long, so it is read through Number.longValue().
        long used = ((Number) ok(post("/category", map("name", "在用类别")))).longValue();
        long unused = ((Number) ok(post("/category", map("name", "空类别")))).longValue();
        ok(post("/procDef", map("name", "流程", "key", uniqueKey(), "categoryId", used)));

        List<Map<String, Object>> list = ok(get("/category"));
        // processNum counts the definitions in a category; exactly one definition was posted into
        // the used category.
        assertThat(list).anySatisfy(c -> assertThat(c).containsEntry("name", "在用类别").containsEntry("processNum", 1));
        assertThat((Map<String, Object>) ok(get("/category/" + unused))).containsEntry("name", "空类别");

        // The whole batch is refused with the in-use message even though unused is also listed.
        // Deleting unused on its own then succeeds, and the count check confirms its row is gone.
        assertThat(failure(call(HttpMethod.DELETE, "/category?ids=" + used + "," + unused, null, ZHANG))).isEqualTo("流程类别下存在流程定义,不能删除");
        ok(call(HttpMethod.DELETE, "/category?ids=" + unused, null, ZHANG));
        assertThat(jdbc.queryForObject("select count(1) from wf_category where id=?", Long.class, unused)).isZero();
    }

    @Test
    void definitionIsSavedDeployedAndThenRefusedForDelete() {
        String key = uniqueKey();
        long categoryId = ((Number) ok(post("/category", map("name", "定义类别")))).longValue();
        long id = ((Number) ok(post("/procDef", map("name", "定义", "key", key, "categoryId", categoryId)))).longValue();
        // Posting the same key without an id counts as a duplicate. The next post includes the id
        // and is accepted as a rename.
        assertThat(failure(post("/procDef", map("name", "重复", "key", key, "categoryId", categoryId)))).contains("已存在");
        ok(post("/procDef", map("id", id, "name", "定义改名", "key", key, "categoryId", categoryId)));

        // Deploying before any XML has been saved is refused.
        assertThat(failure(post("/deploy/" + id, null))).isEqualTo("请先设计流程");
        // Renaming createrSubmit in the diagram makes deploy fail, because the first submit node
        // has been changed. Only the start of the message is checked.
        ok(post("/procDef/xml", map("id", id, "xml", bpmn().replace("createrSubmit", "first"))));
        assertThat(failure(post("/deploy/" + id, null))).startsWith("第一个'创建人提交'节点被修改过");
        // This save restores the stock diagram with its process id replaced by key. The read-back
        // then contains createrSubmit, and deploy succeeds.
        ok(post("/procDef/xml", map("id", id, "xml", bpmn().replace("id=\"HUI_QIAN\"", "id=\"" + key + "\""))));
        assertThat((String) ok(get("/procDef/xml?id=" + id))).contains("createrSubmit");
        ok(post("/deploy/" + id, null));

        List<Map<String, Object>> found = ok(post("/procDef/search", map("procDefKey", key)));
        // After deploy, the search reports the state as RUNNING and joins in the category name.
        assertThat(found).singleElement().satisfies(d -> assertThat(d).containsEntry("state", "RUNNING").containsEntry("categoryName", "定义类别"));
        assertThat((Map<String, Object>) ok(get("/procDef/" + id))).containsEntry("key", key).containsEntry("name", "定义改名");
        // procDefs groups definitions by category name.
        Map<String, List<Map<String, Object>>> grouped = ok(get("/procDef/procDefs"));
        assertThat(grouped.get("定义类别")).anySatisfy(d -> assertThat(d).containsEntry("key", key));
        ok(post("/procDef/supportInvalid?id=" + id + "&supportInvalid=true", null));
        assertThat(jdbc.queryForObject("select supportInvalid from wf_procDef where id=?", Boolean.class, id)).isTrue();

        // A deployed definition cannot be deleted, while a fresh draft that was never deployed can
        // be.
        assertThat(failure(call(HttpMethod.DELETE, "/procDef/" + id, null, ZHANG))).isEqualTo("流程定义已部署,不能删除");
        long draft = ((Number) ok(post("/procDef", map("name", "草稿", "key", uniqueKey(), "categoryId", categoryId)))).longValue();
        ok(call(HttpMethod.DELETE, "/procDef/" + draft, null, ZHANG));
    }

    @Test
    void suspendedDefinitionAndInstanceRefuseWork() {
        String key = uniqueKey();
        deploy(key);
        String procInstId = start(key, uniqueKey());
        // Only one version of this key is deployed here, so queryForObject finds a single engine
        // definition row.
        String definitionId = jdbc.queryForObject("select ID_ from ACT_RE_PROCDEF where KEY_=?", String.class, key);

        // isSuspended true suspends the instance, and completing its current task is then refused;
        // false reactivates it.
        ok(post("/activateProcessInstance", map("processInstanceId", procInstId, "isSuspended", true)));
        assertThat(failure(post("/complete", map("taskId", currentTaskId(procInstId))))).startsWith("流程已经挂起");
        ok(post("/activateProcessInstance", map("processInstanceId", procInstId, "isSuspended", false)));

        // A suspended definition refuses new starts; after reactivation, start works again.
        ok(post("/activateProcessDefinition", map("processDefinitionId", definitionId, "isSuspended", true)));
        assertThat(failure(post("/startProcess", map("processDefinitionKey", key, "businessKey", uniqueKey())))).isEqualTo("流程已经被挂起,请联系管理员");
        ok(post("/activateProcessDefinition", map("processDefinitionId", definitionId, "isSuspended", false)));
        assertThat(start(key, uniqueKey())).isNotBlank();
        // The call is refused when processInstanceId is missing, before any instance is looked up.
        assertThat(failure(post("/activateProcessInstance", map("isSuspended", true)))).isEqualTo("流程实例ID不能为空");
    }
}
